/*
 * Fetches a popularity-sorted discover page of TV shows first aired on or after past18m, with a
 * higher vote-count floor, using the same two-base fallback that moves the preferred index to the
 * base that answers. Any failure, including a parse error or both bases failing, gives null
 * instead of an exception.
 */
package tech.cyrinix.app.core.network

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import tech.cyrinix.app.core.models.MediaItem

private suspend fun CyriNixNetworkService.fetchRecentSeasonal(past18m: String): TMDBPageResponse<MediaItem>? = runCatching {
    val path = "/discover/tv"
    val params = mapOf(
        "with_genres" to "16",
        "with_origin_country" to "JP",
        "first_air_date.gte" to past18m,
        "sort_by" to "popularity.desc",
        "vote_count.gte" to "15",
    )
    // Try the preferred CDN first, then fall back to the other one.
    val order = if (preferredBaseIndex == 0) listOf(0, 1) else listOf(1, 0)
    // Shared by both attempts so the retry sends an identical _cb.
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
            // Only a 2xx body is parsed; other statuses move to the next base without setting
            // lastError.
            if (response.status.value in 200 until 300) {
                val body = response.bodyAsText()
                val parsed = jsonParser.decodeFromString(TMDBPageResponse.serializer(MediaItem.serializer()), body)
                preferredBaseIndex = index
                // The labelled return ends the runCatching block with the page, which getOrNull
                // then returns.
                return@runCatching parsed
            }
        } catch (e: Throwable) {
            lastError = e
        }
    }
    // runCatching catches this throw, so callers get null and never see lastError.
    throw lastError ?: IllegalStateException("TMDB dual-CDN request failed for $path")
}.getOrNull()
