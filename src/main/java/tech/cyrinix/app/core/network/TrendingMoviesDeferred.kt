/*
 * Fetches page 1 of today's trending movies from TMDB, trying two base URLs in turn, and returns
 * the decoded page or null. The service's shared preferredBaseIndex decides which base goes first,
 * so a success here also changes the order the TV class uses.
 */
package tech.cyrinix.app.core.network

import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.decodeFromString
import tech.cyrinix.app.core.models.MediaItem

//
// Trending-movies deferred. Mirror of TrendingTVDeferred but hitting /trending/movie/day.
// Yields null when every base URL fails.
//
internal class TrendingMoviesDeferred(private val service: CyriNixNetworkService) {
    suspend operator fun invoke(): TMDBPageResponse<MediaItem>? = runCatching {
        val path = "/trending/movie/day"
        val params = mapOf("page" to "1")
        // Any preferred index other than 0 gives the order 1 then 0, so tmdbBaseURLs must hold at
        // least two entries.
        val order = if (service.preferredBaseIndex == 0) listOf(0, 1) else listOf(1, 0)
        // Computed once so both attempts send the same _cb value.
        val cacheBuster = CyriNixNetworkService.currentDayHourKey()
        var lastError: Throwable? = null
        for (index in order) {
            val baseUrl = service.tmdbBaseURLs[index]
            try {
                val statement: HttpStatement = service.client.prepareGet {
                                url("$baseUrl$path")
                                parameter("api_key", service.apiKey)
                                parameter("language", "en-US")
                                for ((key, value) in params) parameter(key, value)
                                parameter("_cb", cacheBuster)
                            }
                val response = statement.execute()
                // A non-2xx status moves on to the next base without setting lastError.
                if (response.status.value !in 200..299) continue
                val body = response.bodyAsText()
                val page = service.jsonParser.decodeFromString<TMDBPageResponse<MediaItem>>(body)
                // Set only after decoding succeeds, so a base that returns unparsable JSON is not
                // remembered.
                service.preferredBaseIndex = index
                return@runCatching page
            } catch (e: Throwable) {
                lastError = e
            }
        }
        // Reached when both bases fail, including when both only gave non-2xx statuses;
        // runCatching turns the throw into null.
        throw lastError ?: IllegalStateException("TMDB dual-CDN request failed for $path")
    }.getOrNull()
}
