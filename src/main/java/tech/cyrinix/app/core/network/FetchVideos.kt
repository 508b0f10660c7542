/*
 * Fetches the video list for a path built from endpointType and idStr, for example "movie" and
 * "42" giving "/movie/42/videos". It uses the same two-base fallback as fetchAcclaimedMovies and
 * shares preferredBaseIndex with it. Cancellation propagates, and other failures yield null.
 */
package tech.cyrinix.app.core.network

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CancellationException

/**
 * Any failure but cancellation, including both bases failing, yields null rather than an exception.
 */
internal suspend fun CyriNixNetworkService.fetchVideos(endpointType: String, idStr: String): TMDBVideoResponse? {
    return try {
        val path = "/$endpointType/$idStr/videos"
        // Kept empty, so only api_key, language and _cb are sent.
        val queryParams = emptyMap<String, String>()
        // Try the preferred TMDB base URL first, then fall back to the other one
        val order = if (preferredBaseIndex == 0) listOf(0, 1) else listOf(1, 0)
        val cacheBuster = CyriNixNetworkService.currentDayHourKey()
        var lastError: Throwable? = null
        for (index in order) {
            val baseUrl = tmdbBaseURLs[index]
            try {
                val builder = HttpRequestBuilder()
                builder.url(baseUrl + path)
                builder.parameter("api_key", apiKey)
                builder.parameter("language", "en-US")
                for ((key, value) in queryParams) {
                    builder.parameter(key, value)
                }
                builder.parameter("_cb", cacheBuster)
                builder.method = HttpMethod.Get
                val response = HttpStatement(builder, client).execute()
                if (response.status.value in 200..299) {
                    val result = jsonParser.decodeFromString(TMDBVideoResponse.serializer(), response.bodyAsText())
                    // Because preferredBaseIndex is shared, a success here also changes which base
                    // fetchAcclaimedMovies tries first.
                    preferredBaseIndex = index
                    return result
                }
            } catch (e: Throwable) {
                lastError = e
            }
        }
        // Throwing here sends control to the outer catches, which return null.
        throw lastError ?: IllegalStateException("TMDB dual-CDN request failed for $path")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        null
    }
}
