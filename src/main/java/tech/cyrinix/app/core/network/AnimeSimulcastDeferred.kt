/*
 * Fetches one page of TV discovery results filtered by genre, origin country, air dates in the
 * past45d to future7d window and a first-air floor, sorted by popularity. It tries the two base
 * URLs in turn. A success rewrites the service's shared preferredBaseIndex, so later calls start
 * from the base that last worked. Any failure ends as null.
 */
package tech.cyrinix.app.core.network

import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.CoroutineScope
import tech.cyrinix.app.core.models.MediaItem

internal class AnimeSimulcastDeferred(
    private val service: CyriNixNetworkService,
    private val past45d: String,
    private val future7d: String,
    private val past3y: String,
) {
    /**
     * Returns null when neither base yields a parsed page, because runCatching with getOrNull
     * swallows every exception, including the final throw.
     */
    suspend operator fun invoke(scope: CoroutineScope): TMDBPageResponse<MediaItem>? =
        runCatching {
            val params =
                mapOf(
                    "with_genres" to "16",
                    "with_origin_country" to "JP",
                    "air_date.gte" to past45d,
                    "air_date.lte" to future7d,
                    "first_air_date.gte" to past3y,
                    "sort_by" to "popularity.desc",
                    "vote_count.gte" to "5",
                )
            // Try the preferred base URL first, then fall back to the other one.
            val order = if (service.preferredBaseIndex == 0) listOf(0, 1) else listOf(1, 0)
            // This is computed once, so both attempts send the same _cb value.
            val cacheBuster = CyriNixNetworkService.currentDayHourKey()
            val path = "/discover/tv"
            var lastError: Throwable? = null
            for (index in order) {
                // This line sits outside the try, so an index missing from tmdbBaseURLs ends the
                // loop at once and the call returns null.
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
                    // A non-2xx status falls through to the next base without recording it in
                    // lastError.
                    if (response.status.value in 200..299) {
                        val body = response.bodyAsText()
                        val result =
                            service.jsonParser.decodeFromString(
                                TMDBPageResponse.serializer(MediaItem.serializer()),
                                body,
                            )
                        // Example: with a preference of 1, if base 1 throws and base 0 answers
                        // 200, the preference becomes 0.
                        service.preferredBaseIndex = index
                        return@runCatching result
                    }
                } catch (t: Throwable) {
                    lastError = t
                }
            }
            // This runs only after every base failed. The IllegalStateException covers the case
            // where all failures were status codes and nothing was thrown.
            throw lastError ?: IllegalStateException("TMDB dual-CDN request failed for $path")
        }.getOrNull()
}
