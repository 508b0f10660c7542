/*
 * Fetches a title's credits over HTTP from one of two TMDB base URLs and decodes the JSON into
 * TMDBCreditsResponse. The shared service supplies the client, key, parser and preferredBaseIndex.
 * A success writes the winning index back, so the next request starts there.
 */
package tech.cyrinix.app.core.network

import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the credits of a title, trying both TMDB base URLs starting with the preferred one.
 * Returns null when every attempt fails.
 */
internal class CreditsRequest(
    private val service: CyriNixNetworkService,
    private val endpointType: String,
    private val idStr: String,
) : suspend (CoroutineScope) -> TMDBCreditsResponse? {
    /**
     * Every thrown error, decoding failures included, is caught by runCatching and becomes null.
     */
    override suspend fun invoke(scope: CoroutineScope): TMDBCreditsResponse? =
        kotlin.runCatching {
            val preferred = service.preferredBaseIndex
            val path = "/${endpointType}/${idStr}/credits"
            val query: Map<String, String?> = emptyMap()
            val cb = CyriNixNetworkService.currentDayHourKey()
            // Any preferred value other than 0 starts with index 1. For example, preferred 1 gives
            // order [1, 0], so index 0 is tried only if 1 fails.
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
                        // The map is empty here, so only api_key, language and _cb are sent.
                        query.forEach { (k, v) -> if (v != null) parameter(k, v) }
                        parameter("_cb", cb)
                    }
                    // A non-2xx status leaves lastError unchanged and moves on to the next URL. If
                    // both URLs only return such statuses, the IllegalStateException below is
                    // thrown.
                    if (resp.status.value in 200..299) {
                        val body: String = resp.bodyAsText()
                        val parsed: TMDBCreditsResponse = service.jsonParser.decodeFromString(TMDBCreditsResponse.serializer(), body)
                        service.preferredBaseIndex = idx
                        return@runCatching parsed
                    }
                } catch (t: Throwable) { lastError = t }
            }
            throw lastError ?: IllegalStateException("TMDB dual-CDN request failed for $path")
        }.getOrNull()
}
