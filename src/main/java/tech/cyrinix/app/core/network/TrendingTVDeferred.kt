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
        val _path = "/trending/tv/day"
        val _params = mapOf("page" to "1")
        val _order = if (service.preferredBaseIndex == 0) listOf(0, 1) else listOf(1, 0)
        // Computed once so both attempts send the same _cb value.
        val _cb = CyriNixNetworkService.currentDayHourKey()
        var _lastError: Throwable? = null
        for (_idx in _order) {
            val _baseURL = service.tmdbBaseURLs[_idx]
            try {
                val _resp: HttpStatement = service.client.prepareGet {
                                url("$_baseURL$_path")
                                parameter("api_key", service.apiKey)
                                parameter("language", "en-US")
                                for ((_k, _v) in _params) parameter(_k, _v)
                                parameter("_cb", _cb)
                            }
                val _response = _resp.execute()
                if (_response.status.value !in 200..299) continue
                val _text = _response.bodyAsText()
                val _result = service.jsonParser.decodeFromString<TMDBPageResponse<MediaItem>>(_text)
                // Recorded only after decoding succeeds, so later calls start with the base that
                // last returned a usable page.
                service.preferredBaseIndex = _idx
                return@runCatching _result
            } catch (e: Throwable) {
                _lastError = e
            }
        }
        // If every reply was non-2xx, no error was kept and IllegalStateException is thrown;
        // either way getOrNull yields null.
        throw _lastError ?: IllegalStateException("TMDB dual-CDN request failed for $_path")
    }.getOrNull()
}
