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
        val _path = "/trending/movie/day"
        val _params = mapOf("page" to "1")
        // Any preferred index other than 0 is treated as 1, and only bases 0 and 1 are ever tried.
        val _order = if (service.preferredBaseIndex == 0) listOf(0, 1) else listOf(1, 0)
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
                // A non-2xx reply moves on to the next base without recording an error.
                if (_response.status.value !in 200..299) continue
                val _text = _response.bodyAsText()
                val _result = service.jsonParser.decodeFromString<TMDBPageResponse<MediaItem>>(_text)
                // Set only after the body decodes, so a base that answers with unparseable JSON
                // never becomes preferred.
                service.preferredBaseIndex = _idx
                return@runCatching _result
            } catch (e: Throwable) {
                _lastError = e
            }
        }
        // Thrown only to fail runCatching, so the caller gets null whichever error ends here.
        throw _lastError ?: IllegalStateException("TMDB dual-CDN request failed for $_path")
    }.getOrNull()
}
