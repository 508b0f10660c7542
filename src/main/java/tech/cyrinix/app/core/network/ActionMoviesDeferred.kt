/*
 * Fetches one page of popular movies from the discover endpoint within the given release-date
 * window, trying the service's two TMDB bases in preferred order. The first base that answers 2xx
 * with a body that parses wins, and its index is written back to the service's shared
 * preferredBaseIndex. If both bases fail, the result is null rather than an exception.
 */
package tech.cyrinix.app.core.network

import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.decodeFromString
import tech.cyrinix.app.core.models.MediaItem

/**
 * Popular action/sci-fi movies released within the given date window.
 * Tries the preferred TMDB base first, then the other one; yields null on failure.
 */
internal class ActionMoviesDeferred(
    private val service: CyriNixNetworkService,
    private val past18m: String,
    private val future7d: String,
) {
    suspend operator fun  invoke(): TMDBPageResponse<MediaItem>? = with(service) {
        runCatching {
        val params = mapOf(
            "with_genres" to "28|878",
            "primary_release_date.gte" to past18m,
            "primary_release_date.lte" to future7d,
            "sort_by" to "popularity.desc",
            "vote_count.gte" to "40",
        )
        // Any value other than 0 puts base 1 first.
        val order = if (preferredBaseIndex == 0) listOf(0, 1) else listOf(1, 0)
        val dayKey = CyriNixNetworkService.currentDayHourKey()
        val path = "/discover/movie"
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
                // A non-2xx status moves on without recording an error, so two such answers end in
                // the fallback IllegalStateException.
                if (response.status.value !in 200..299) continue
                val raw = response.bodyAsText()
                val parsed = jsonParser.decodeFromString<TMDBPageResponse<MediaItem>>(raw)
                preferredBaseIndex = i
                // This returns from invoke itself, because with and runCatching are inline
                // lambdas.
                return parsed
            } catch (t: Throwable) {
                lastError = t
            }
        }
        throw lastError ?: IllegalStateException("TMDB dual-CDN request failed for $path")
        }.getOrNull()
    }
}
