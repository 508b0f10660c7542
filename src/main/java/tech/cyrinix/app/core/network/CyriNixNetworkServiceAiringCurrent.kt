/*
 * Fetches one page of TV shows from TMDB's discover endpoint, filtered by air dates the caller
 * supplies, and yields null on any failure. The two entries of tmdbBaseURLs are tried in turn,
 * preferredBaseIndex first. The index that returns a decoded page is saved back to
 * preferredBaseIndex for later calls.
 */
package tech.cyrinix.app.core.network

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import tech.cyrinix.app.core.models.MediaItem

internal suspend fun CyriNixNetworkService.fetchAiringCurrent(
    past45d: String, future7d: String, past3y: String,
): TMDBPageResponse<MediaItem>? = runCatching {
    // The three date bounds are sent exactly as passed, so the caller decides their format;
    // results are sorted by popularity and need at least 15 votes.
    val params = mapOf(
        "without_genres" to "16",
        "air_date.gte" to past45d,
        "air_date.lte" to future7d,
        "first_air_date.gte" to past3y,
        "sort_by" to "popularity.desc",
        "vote_count.gte" to "15",
    )
    val path = "/discover/tv"
    // Try the last working base URL first, then the other one
    val baseOrder = if (preferredBaseIndex == 0) listOf(0, 1) else listOf(1, 0)
    val cacheBustKey = CyriNixNetworkService.currentDayHourKey()
    var lastError: Throwable? = null
    for (index in baseOrder) {
        val baseURL = tmdbBaseURLs[index]
        try {
            val builder = HttpRequestBuilder()
            builder.url(baseURL + path)
            builder.parameter("api_key", apiKey)
            builder.parameter("language", "en-US")
            for ((key, value) in params) {
                builder.parameter(key, value)
            }
            builder.parameter("_cb", cacheBustKey)
            builder.method = HttpMethod.Get
            val response = HttpStatement(builder, client).execute()
            // A non-2xx status records no lastError and simply moves on to the next base URL.
            if (response.status.value in 200..299) {
                val body = response.bodyAsText()
                val parsed = jsonParser.decodeFromString(
                    TMDBPageResponse.serializer(MediaItem.serializer()),
                    body,
                )
                preferredBaseIndex = index
                return@runCatching parsed
            }
        } catch (e: Throwable) {
            lastError = e
        }
    }
    // Reached only when both bases fail; runCatching turns this throw into a null result.
    throw lastError ?: IllegalStateException("TMDB dual-CDN request failed for $path")
}.getOrNull()
