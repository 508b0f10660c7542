/*
 * Fetches page 1 of today's trending TV shows from TMDB through the same two-base fallback as the
 * movies class, and returns the decoded page or null. Both classes read and write
 * preferredBaseIndex on the shared service, so whichever base last succeeded is tried first by
 * either.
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
// Trending-TV deferred. Tries both TMDB base URLs, preferred one first, and remembers
// the one that answered. Yields null when every base URL fails.
//
internal class TrendingTVDeferred(private val service: CyriNixNetworkService) {
    suspend operator fun invoke(): TMDBPageResponse<MediaItem>? = runCatching {
        val path = "/trending/tv/day"
        val params = mapOf("page" to "1")
        // For example, preferredBaseIndex 1, or any other value except 0, tries index 1 before
        // index 0.
        val order = if (service.preferredBaseIndex == 0) listOf(0, 1) else listOf(1, 0)
        // Taken once before the loop, so a retry on the second base reuses the first attempt's
        // value.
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
                // A rejected status skips this base and leaves lastError as it was.
                if (response.status.value !in 200..299) continue
                val body = response.bodyAsText()
                val page = service.jsonParser.decodeFromString<TMDBPageResponse<MediaItem>>(body)
                // Updated only after the body decodes, so an unparsable response leaves the
                // preference unchanged.
                service.preferredBaseIndex = index
                return@runCatching page
            } catch (e: Throwable) {
                lastError = e
            }
        }
        // Thrown when no base yields a decoded page; runCatching and getOrNull turn it into null.
        throw lastError ?: IllegalStateException("TMDB dual-CDN request failed for $path")
    }.getOrNull()
}
