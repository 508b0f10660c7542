/*
 * Fetches one MediaDetails record by trying the service's two tmdbBaseURLs in turn, starting with
 * the one at preferredBaseIndex. Each request goes through the service's client with apiKey, a
 * fixed language and a "_cb" value from currentDayHourKey(). A 2xx body is decoded with
 * jsonParser, and the base that worked is written back to preferredBaseIndex. Failures move on to
 * the next base and end in an exception.
 */
package tech.cyrinix.app.core.network

import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import tech.cyrinix.app.core.models.MediaDetails

internal suspend fun fetchDetailsDeferred(service: CyriNixNetworkService, endpointType: String, idStr: String): MediaDetails = service.run {
    val path = "/$endpointType/$idStr"
    val params = emptyMap<String, String>()
    // Any preferredBaseIndex other than 0 starts from index 1; for example, 2 gives the order 1,
    // 0.
    val baseIndexOrder = if (preferredBaseIndex == 0) listOf(0, 1) else listOf(1, 0)
    val dayHourKey = CyriNixNetworkService.currentDayHourKey()

    var lastError: Throwable? = null
    for (baseIndex in baseIndexOrder) {
        val baseUrl = tmdbBaseURLs[baseIndex]
        try {
            val absoluteUrl = baseUrl + path
            val response = client.get {
                url(absoluteUrl)
                parameter("api_key", apiKey)
                parameter("language", "en-US")
                for ((k, v) in params) {
                    parameter(k, v)
                }
                parameter("_cb", dayHourKey)
            }
            val status = response.status.value
            if (status in 200..299) {
                val bodyText = response.bodyAsText()
                val decoded = jsonParser.decodeFromString(MediaDetails.serializer(), bodyText)
                // This shared field also sets the starting base for fetchRecsDeferred.
                preferredBaseIndex = baseIndex
                return@run decoded
            }
        } catch (t: Throwable) {
            lastError = t
            // try next base
        }
    }
    // If both bases returned non-2xx without throwing, lastError is still null, so an
    // IllegalStateException is thrown instead.
    throw lastError ?: IllegalStateException("TMDB dual-CDN request failed for $path")
}
