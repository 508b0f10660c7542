/*
 * Fetches page 1 of TMDB's US now-playing movies, trying both entries of tmdbBaseURLs in turn. It
 * reads apiKey, client, jsonParser and preferredBaseIndex from CyriNixNetworkService. When a 2xx
 * body decodes, it stores the index that worked, so the next call tries that base first.
 */
package tech.cyrinix.app.core.network

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import tech.cyrinix.app.core.models.MediaItem

internal suspend fun CyriNixNetworkService.fetchNowPlayingDeferred(): TMDBPageResponse<MediaItem>? = kotlin.runCatching {
        val path = "/movie/now_playing"
        val params = mapOf("region" to "US", "page" to "1")
        // Try the preferred CDN first, then fall back to the other one.
        val order = if (preferredBaseIndex == 0) listOf(0, 1) else listOf(1, 0)
        // Computed once, so both attempts send the same _cb value.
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
                val response = HttpStatement(builder, client).execute()
                // A non-2xx reply is skipped without setting lastError, so if both bases reply
                // that way, the IllegalStateException below is thrown.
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
        // runCatching catches this and getOrNull returns null, so callers get null on any network,
        // status or decode failure.
        throw lastError ?: IllegalStateException("TMDB dual-CDN request failed for $path")
    }.getOrNull()
