/*
 * Fetches the first page of TMDB's US now-playing movies, trying both base URLs with the one that
 * last succeeded first. The index of whichever URL answers is stored back into the service's
 * shared preferredBaseIndex. Any thrown error is turned into null by runCatching.
 */
package tech.cyrinix.app.core.network

import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import tech.cyrinix.app.core.models.MediaItem

/**
 * TMDB "now playing in theatres" list — currently-in-cinema releases, with
 * the region pinned to US. Returns null on failure.
 */
internal suspend fun CyriNixNetworkService.fetchNowPlaying(): TMDBPageResponse<MediaItem>? {
    return runCatching {
        val page = mapOf("region" to "US", "page" to "1")
        // Any preferredBaseIndex other than 0 puts index 1 first, for example 1 gives [1, 0].
        val order = if (preferredBaseIndex == 0) listOf(0, 1) else listOf(1, 0)
        val dayKey = CyriNixNetworkService.currentDayHourKey()
        val path = "/movie/now_playing"
        var lastError: Throwable? = null
        for (idx in order) {
            try {
                val response = client.get(tmdbBaseURLs[idx] + path) {
                    parameter("api_key", apiKey); parameter("language", "en-US")
                    page.forEach { (k, v) -> parameter(k, v) }
                    parameter("_cb", dayKey)
                }
                if (response.status.value in 200..299) {
                    // preferredBaseIndex changes only after decoding succeeds, so a malformed body
                    // is caught below and the other URL is tried.
                    return@runCatching jsonParser.decodeFromString(
                        TMDBPageResponse.serializer(MediaItem.serializer()),
                        response.bodyAsText()
                    ).also { preferredBaseIndex = idx }
                }
            } catch (e: Throwable) {
                lastError = e
            }
        }
        // If both URLs answered non-2xx, lastError is still null, so IllegalStateException is
        // thrown and the caller gets null.
        throw lastError ?: IllegalStateException("TMDB dual-CDN request failed for $path")
    }.getOrNull()
}
