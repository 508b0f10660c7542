/*
 * Fetches a page of acclaimed movies from TMDB's discover endpoint: movies released between the
 * two given dates, sorted by vote average, with at least 250 votes. It tries the two base URLs in
 * turn, starting with preferredBaseIndex. The first 2xx response is decoded into a page of
 * MediaItem, and that base becomes preferred for later calls, including fetchVideos. Non-2xx
 * responses and exceptions move on to the next base.
 */
package tech.cyrinix.app.core.network

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CancellationException

import tech.cyrinix.app.core.models.MediaItem

/**
 * Both dates are sent verbatim as release-date bounds; any failure but cancellation yields
 * null.
 */
internal suspend fun CyriNixNetworkService.fetchAcclaimedMovies(past18m: String, future7d: String): TMDBPageResponse<MediaItem>? {
    return try {
        val path = "/discover/movie"
        val queryParams = mapOf(
            "primary_release_date.gte" to past18m,
            "primary_release_date.lte" to future7d,
            "sort_by" to "vote_average.desc",
            "vote_count.gte" to "250"
        )
        // Try the preferred TMDB base URL first, then fall back to the other one
        val order = if (preferredBaseIndex == 0) listOf(0, 1) else listOf(1, 0)
        // Computed once, so both attempts send the same _cb value.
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
                // A non-2xx status records no error, so if both bases return non-2xx, lastError
                // stays null and the IllegalStateException is thrown.
                if (response.status.value in 200..299) {
                    val result = jsonParser.decodeFromString(
                        TMDBPageResponse.serializer(MediaItem.serializer()),
                        response.bodyAsText()
                    )
                    preferredBaseIndex = index
                    return result
                }
            } catch (e: Throwable) {
                lastError = e
            }
        }
        // Example: base 0 throws an IOException and base 1 returns 404, so the IOException is
        // rethrown here and the outer catch turns it into null.
        throw lastError ?: IllegalStateException("TMDB dual-CDN request failed for $path")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        null
    }
}
