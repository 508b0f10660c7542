package tech.cyrinix.app.core.network

import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import tech.cyrinix.app.core.models.MediaItem

/**
 * Tries each TMDB base URL, the preferred one first, and remembers the one
 * that answered. A non-2xx response moves on to the next base URL without
 * recording an error.
 */
internal suspend fun CyriNixNetworkService.fetchDailyTrending(): TMDBPageResponse<MediaItem> {
    val page = mapOf("page" to "1")
    // Preferred base first; any value other than 0 counts as 1.
    val order = if (preferredBaseIndex == 0) listOf(0, 1) else listOf(1, 0)
    val dayKey = CyriNixNetworkService.currentDayHourKey()
    val path = "/trending/movie/day"
    var lastError: Throwable? = null
    for (idx in order) {
        try {
            val response = client.get(tmdbBaseURLs[idx] + path) {
                parameter("api_key", apiKey)
                parameter("language", "en-US")
                page.forEach { (k, v) -> parameter(k, v) }
                parameter("_cb", dayKey)
            }
            if (response.status.value in 200..299) {
                // preferredBaseIndex changes only once the body decodes; a decode failure is
                // caught below and the other base tried.
                return jsonParser.decodeFromString(
                    TMDBPageResponse.serializer(MediaItem.serializer()),
                    response.bodyAsText()
                ).also { preferredBaseIndex = idx }
            }
        } catch (e: Throwable) {
            lastError = e
        }
    }
    // lastError is null only if every base answered non-2xx; otherwise the last thrown error
    // surfaces.
    throw lastError ?: IllegalStateException("TMDB dual-CDN request failed for $path")
}
