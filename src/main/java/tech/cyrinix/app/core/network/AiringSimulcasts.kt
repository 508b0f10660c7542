/*
 * Queries the discover endpoint for TV shows filtered by genre, origin country, an air-date window
 * and a first-air-date floor, trying two base URLs in turn. The preferred index decides which one
 * goes first and is moved to whichever base returns a parseable 2xx body, so later calls start
 * there.
 */
package tech.cyrinix.app.core.network

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import tech.cyrinix.app.core.models.MediaItem

private suspend fun CyriNixNetworkService.fetchAiringSimulcasts(past45d: String, future7d: String, past3y: String): TMDBPageResponse<MediaItem> {
    val path = "/discover/tv"
    val params = mapOf(
        "with_genres" to "16",
        "with_origin_country" to "JP",
        "air_date.gte" to past45d,
        "air_date.lte" to future7d,
        "first_air_date.gte" to past3y,
        "sort_by" to "popularity.desc",
        "vote_count.gte" to "5",
    )
    // Try the preferred CDN first, then fall back to the other one.
    val order = if (preferredBaseIndex == 0) listOf(0, 1) else listOf(1, 0)
    // Computed once so both attempts send the same _cb value.
    val cacheBuster = CyriNixNetworkService.currentDayHourKey()
    var lastError: Throwable? = null
    for (index in order) {
        val baseUrl = tmdbBaseURLs[index]
        try {
            val builder = HttpRequestBuilder()
            builder.url(baseUrl + path)
            builder.parameter("api_key", apiKey)
            builder.parameter("language", "en-US")
            for ((key, value) in params) {
                builder.parameter(key, value)
            }
            builder.parameter("_cb", cacheBuster)
            builder.method = HttpMethod.Get
            val response = HttpStatement(builder, client).execute()
            // A non-2xx status falls through to the next base URL without recording an error.
            if (response.status.value in 200 until 300) {
                val body = response.bodyAsText()
                val parsed = jsonParser.decodeFromString(TMDBPageResponse.serializer(MediaItem.serializer()), body)
                // For example, order [1, 0] where base 1 throws and base 0 succeeds sets the index
                // to 0.
                preferredBaseIndex = index
                return parsed
            }
        } catch (e: Throwable) {
            lastError = e
        }
    }
    // If both attempts only returned non-2xx statuses, lastError stays null and the
    // IllegalStateException is thrown instead.
    throw lastError ?: IllegalStateException("TMDB dual-CDN request failed for $path")
}
