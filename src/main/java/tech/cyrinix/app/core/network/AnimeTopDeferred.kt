/*
 * Requests a page of TV discovery results for the same genre and origin country from past3y
 * onward, sorted by vote average and limited to titles with at least 120 votes. It uses the same
 * two-base fallback and the shared preferredBaseIndex as AnimeSimulcastDeferred. Because both
 * update that index, whichever base succeeded last is tried first by either class.
 */
package tech.cyrinix.app.core.network

import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.CoroutineScope
import tech.cyrinix.app.core.models.MediaItem

internal class AnimeTopDeferred(
    private val service: CyriNixNetworkService,
    private val past3y: String,
) {
    /**
     * A null result means no base produced a decodable 2xx response. An exception from the client,
     * status check or JSON parser never escapes this call.
     */
    suspend operator fun invoke(scope: CoroutineScope): TMDBPageResponse<MediaItem>? =
        runCatching {
            val params =
                mapOf(
                    "with_genres" to "16",
                    "with_origin_country" to "JP",
                    "first_air_date.gte" to past3y,
                    "sort_by" to "vote_average.desc",
                    "vote_count.gte" to "120",
                )
            // Try the preferred base URL first, then fall back to the other one.
            val order = if (service.preferredBaseIndex == 0) listOf(0, 1) else listOf(1, 0)
            // The value is taken once before the loop, so a retry on the other base reuses it.
            val cacheBuster = CyriNixNetworkService.currentDayHourKey()
            val path = "/discover/tv"
            var lastError: Throwable? = null
            for (index in order) {
                // An index that tmdbBaseURLs lacks throws here, outside the try, and that skips
                // the fallback.
                val base = service.tmdbBaseURLs[index]
                try {
                    val response =
                        service.client.get(base + path) {
                            parameter("api_key", service.apiKey)
                            parameter("language", "en-US")
                            for ((key, value) in params) {
                                parameter(key, value)
                            }
                            parameter("_cb", cacheBuster)
                        }
                    // A non-2xx response leaves lastError untouched, and the loop moves to the
                    // next base.
                    if (response.status.value in 200..299) {
                        val body = response.bodyAsText()
                        val result =
                            service.jsonParser.decodeFromString(
                                TMDBPageResponse.serializer(MediaItem.serializer()),
                                body,
                            )
                        // The index is recorded only after decoding succeeds, so an unparseable
                        // 200 response does not change the preference.
                        service.preferredBaseIndex = index
                        return@runCatching result
                    }
                } catch (t: Throwable) {
                    lastError = t
                }
            }
            // If both bases returned non-2xx, lastError is null and this message is thrown
            // instead, which getOrNull turns into null.
            throw lastError ?: IllegalStateException("TMDB dual-CDN request failed for $path")
        }.getOrNull()
}
