/*
 * Fetches one page of popular drama series from the TV discover endpoint, filtered by a recent
 * air-date window and an earliest first-air date, using the same two-base fallback as the other
 * discover calls. Both bases share one query and one _cb key per call. A success moves the
 * service's shared preferredBaseIndex to the base that answered, so later calls try it first.
 * Every error, including parse failures, is caught and turned into null.
 */
package tech.cyrinix.app.core.network

import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.decodeFromString
import tech.cyrinix.app.core.models.MediaItem

/**
 * Popular drama series (excluding animation) airing within the given date window.
 * Tries the preferred TMDB base first, then the other one; yields null on failure.
 */
internal class AiringDramaTVDeferred(
    private val service: CyriNixNetworkService,
    private val past45d: String,
    private val future7d: String,
    private val past3y: String,
) {
    suspend operator fun  invoke(): TMDBPageResponse<MediaItem>? = with(service) {
        runCatching {
        val params = mapOf(
            "with_genres" to "18",
            "without_genres" to "16",
            "air_date.gte" to past45d,
            "air_date.lte" to future7d,
            "first_air_date.gte" to past3y,
            "sort_by" to "popularity.desc",
            "vote_count.gte" to "20",
        )
        // If preferredBaseIndex is 1 (or anything but 0), base 1 is tried before base 0.
        val order = if (preferredBaseIndex == 0) listOf(0, 1) else listOf(1, 0)
        val dayKey = CyriNixNetworkService.currentDayHourKey()
        val path = "/discover/tv"
        var lastError: Throwable? = null
        for (i in order) {
            val base = tmdbBaseURLs[i]
            try {
                val response = client.prepareGet {
                    url("$base$path")
                    parameter("api_key", apiKey)
                    parameter("language", "en-US")
                    params.forEach { (k, v) -> parameter(k, v) }
                    parameter("_cb", dayKey)
                }.execute()
                // A skipped non-2xx response leaves lastError untouched, so a real exception from
                // the other base is still what gets thrown.
                if (response.status.value !in 200..299) continue
                val raw = response.bodyAsText()
                val parsed = jsonParser.decodeFromString<TMDBPageResponse<MediaItem>>(raw)
                // This is set only after parsing succeeds, so a base that returns malformed JSON
                // never becomes preferred.
                preferredBaseIndex = i
                return parsed
            } catch (t: Throwable) {
                lastError = t
            }
        }
        // This throw is caught by runCatching and becomes null from getOrNull.
        throw lastError ?: IllegalStateException("TMDB dual-CDN request failed for $path")
        }.getOrNull()
    }
}
