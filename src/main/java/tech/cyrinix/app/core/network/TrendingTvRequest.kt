/*
 * Fetches the first page of today's trending TV shows from one of two TMDB base URLs and decodes
 * it as a page of MediaItem entries. It reads and updates the service's shared preferredBaseIndex,
 * so a success here also changes which URL other requests try first.
 */
package tech.cyrinix.app.core.network

import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.CoroutineScope
import tech.cyrinix.app.core.models.MediaItem

/**
 * Loads /trending/tv/day, trying both TMDB base URLs starting with the preferred one.
 * Returns null when every attempt fails.
 */
private class TrendingTvRequest(private val service: CyriNixNetworkService) : suspend (CoroutineScope) -> TMDBPageResponse<MediaItem>? {
    override suspend fun invoke(scope: CoroutineScope): TMDBPageResponse<MediaItem>? =
        kotlin.runCatching {
            val preferred = service.preferredBaseIndex
            val path = "/trending/tv/day"
            // Null values in this map would be skipped when parameters are added; here only page 1
            // is requested.
            val query: Map<String, String?> = mapOf("page" to "1")
            val cb = CyriNixNetworkService.currentDayHourKey()
            val order = if (preferred == 0) listOf(0, 1) else listOf(1, 0)
            var lastError: Throwable? = null
            for (idx in order) {
                // A failing base URL lookup aborts the whole request instead of trying the next one.
                val baseUrl = service.tmdbBaseURLs[idx]
                try {
                    val resp: HttpResponse = service.client.get {
                        url(baseUrl + path)
                        parameter("api_key", service.apiKey)
                        parameter("language", "en-US")
                        query.forEach { (k, v) -> if (v != null) parameter(k, v) }
                        parameter("_cb", cb)
                    }
                    if (resp.status.value in 200..299) {
                        val body: String = resp.bodyAsText()
                        // The generic page wrapper needs the MediaItem element serializer passed
                        // in explicitly.
                        val parsed: TMDBPageResponse<MediaItem> = service.jsonParser.decodeFromString(TMDBPageResponse.serializer(MediaItem.serializer()), body)
                        // This is set only after parsing succeeds. A 2xx response with an
                        // undecodable body therefore leaves the preference unchanged, and the next
                        // URL is tried.
                        service.preferredBaseIndex = idx
                        return@runCatching parsed
                    }
                } catch (t: Throwable) { lastError = t }
            }
            // lastError holds the most recent exception, and runCatching turns this throw into
            // null.
            throw lastError ?: IllegalStateException("TMDB dual-CDN request failed for $path")
        }.getOrNull()
}
