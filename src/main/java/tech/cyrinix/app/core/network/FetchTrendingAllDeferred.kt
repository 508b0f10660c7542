/*
 * Fetches page 1 of TMDB's daily trending list across all media types, with the same two-base
 * fallback as the now-playing fetch. Each attempt sends a GET with apiKey, en-US, page and _cb.
 * The first 2xx response that decodes as a MediaItem page is returned, and preferredBaseIndex is
 * set to its base.
 */
package tech.cyrinix.app.core.network

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import tech.cyrinix.app.core.models.MediaItem

internal suspend fun CyriNixNetworkService.fetchTrendingAll(): TMDBPageResponse<MediaItem>? = kotlin.runCatching {
        val path = "/trending/all/day"
        val params = mapOf("page" to "1")
        // Try the preferred CDN first, then fall back to the other one.
        val order = if (preferredBaseIndex == 0) listOf(0, 1) else listOf(1, 0)
        val cacheBuster = CyriNixNetworkService.currentDayHourKey()
        var lastError: Throwable? = null
        for (index in order) {
            val baseUrl = tmdbBaseURLs[index]
            try {
                val builder = HttpRequestBuilder()
                builder.url(baseUrl + path)
                builder.parameter("api_key", apiKey)
                builder.parameter("language", "en-US")
                for ((key, value) in params) {
                    builder.parameter(key, value)
                }
                builder.parameter("_cb", cacheBuster)
                builder.method = HttpMethod.Get
                // If the request or decode throws, the catch records the error and the loop tries
                // the other base; for example, with preferredBaseIndex 1, a failure on base 1
                // leads to a try on base 0.
                val response = HttpStatement(builder, client).execute()
                if (response.status.value in 200..299) {
                    val body = response.bodyAsText()
                    val page = jsonParser.decodeFromString(TMDBPageResponse.serializer(MediaItem.serializer()), body)
                    preferredBaseIndex = index
                    return@runCatching page
                }
            } catch (e: Throwable) {
                lastError = e
            }
        }
        // Throws the last caught error, or a new one if neither base threw, and runCatching turns
        // either into null.
        throw lastError ?: IllegalStateException("TMDB dual-CDN request failed for $path")
    }.getOrNull()
