/*
 * Fetches the first page of TMDB's daily trending TV list, trying both base URLs with
 * preferredBaseIndex first and saving the index that succeeds. Unlike the airing fetch, nothing is
 * caught around the loop, so the caller receives the final exception.
 */
package tech.cyrinix.app.core.network

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import tech.cyrinix.app.core.models.MediaItem

internal suspend fun CyriNixNetworkService.fetchDailyTrendingTv(): TMDBPageResponse<MediaItem> {
    val params = mapOf("page" to "1")
    val path = "/trending/tv/day"
    // Try the last working base URL first, then the other one
    val baseOrder = if (preferredBaseIndex == 0) listOf(0, 1) else listOf(1, 0)
    val cacheBustKey = CyriNixNetworkService.currentDayHourKey()
    var lastError: Throwable? = null
    for (index in baseOrder) {
        val baseURL = tmdbBaseURLs[index]
        try {
            val builder = HttpRequestBuilder()
            builder.url(baseURL + path)
            builder.parameter("api_key", apiKey)
            builder.parameter("language", "en-US")
            for ((key, value) in params) {
                builder.parameter(key, value)
            }
            // The same cache-bust key is sent on both attempts.
            builder.parameter("_cb", cacheBustKey)
            builder.method = HttpMethod.Get
            val response = HttpStatement(builder, client).execute()
            if (response.status.value in 200..299) {
                val body = response.bodyAsText()
                val parsed = jsonParser.decodeFromString(
                    TMDBPageResponse.serializer(MediaItem.serializer()),
                    body,
                )
                // Set only after decoding succeeds, so a 2xx body that fails to parse also falls
                // through to the other base.
                preferredBaseIndex = index
                return parsed
            }
        } catch (e: Throwable) {
            lastError = e
        }
    }
    // If both attempts returned non-2xx without throwing, lastError is still null and this
    // IllegalStateException is thrown instead.
    throw lastError ?: IllegalStateException("TMDB dual-CDN request failed for $path")
}
