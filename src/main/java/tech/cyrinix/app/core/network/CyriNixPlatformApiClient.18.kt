package tech.cyrinix.app.core.network

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class CyriNixPlatformApiClient(
    rawBaseUrl: String? = null,
    private val isReleaseBuild: Boolean = false,
    httpClient: HttpClient? = null,
) {
    private val urlValidation: BackendUrlValidationResult = resolveValidatedBackendUrl(rawBaseUrl, isReleaseBuild)
    private val client: HttpClient = httpClient ?: HttpClient()
    private val pendingTelemetryEvents = mutableListOf<TelemetryEventPayload>()

    /**
     * Records a telemetry event on the platform backend.
     * The event is sent together with up to 24 pending events; on success the pending queue is
     * cleared. If the request fails, the event is kept in an in-memory queue (up to 50 events)
     * so it is sent with the next attempt.
     */
    suspend fun recordTelemetryEvent(
        bearerToken: String?,
        event: TelemetryEventPayload,
    ): Boolean {
        if (!urlValidation.isValid) return false

        val allEventsToSend = mutableListOf<TelemetryEventPayload>()
        allEventsToSend.addAll(pendingTelemetryEvents.take(24)) // batch up to 24 pending events
        allEventsToSend.add(event)

        return try {
            val response = client.post("$baseUrl/api/v1/telemetry/events") {
                if (!bearerToken.isNullOrBlank()) {
                    header(HttpHeaders.Authorization, "Bearer $bearerToken")
                }
                header("X-CyriNix-Platform", event.platform)
                header("X-CyriNix-App-Version", event.appVersion)
                if (!event.deviceId.isNullOrBlank()) {
                    header("X-CyriNix-Device-Id", event.deviceId)
                }
                contentType(ContentType.Application.Json)
                setBody(TelemetryEventsBatchPayload(allEventsToSend))
            }
            if (response.status.isSuccess()) {
                pendingTelemetryEvents.clear()
                true
            } else {
                // Queue the event for the next attempt, up to 50 pending events.
                if (pendingTelemetryEvents.size < 50) {
                    pendingTelemetryEvents.add(event)
                }
                false
            }
        } catch (_: Throwable) {
            // Request failed. Queue the event for the next attempt.
            if (pendingTelemetryEvents.size < 50) {
                pendingTelemetryEvents.add(event)
            }
            false
        }
    }

    suspend fun synchronizeState(
        bearerToken: String,
        payload: CloudSyncRequestPayload,
    ): CloudSyncStateResponse? = when (val result = synchronizeStateResult(bearerToken, payload)) {
        is PlatformApiResult.Success -> result.data
        else -> null
    }

    companion object {
        /**
         * Validates the raw API backend URL for transport rules and environment suitability.
         */
        fun resolveValidatedBackendUrl(
            rawUrl: String?,
            isReleaseBuild: Boolean,
        ): BackendUrlValidationResult {
            val trimmed = rawUrl?.trim()?.trimEnd('/') ?: ""
            if (trimmed.isEmpty()) {
                return BackendUrlValidationResult(
                    isValid = false,
                    normalizedUrl = "",
                    normalizedHost = "unconfigured",
                    errorMessage = "CYRINIX_API_URL is not configured for this build.",
                )
            }

            // Check for common build-system placeholder patterns
            if (trimmed.contains("$(") || trimmed.contains("example.com", ignoreCase = true) || 
                trimmed.contains("placeholder", ignoreCase = true) || trimmed.contains("your-domain", ignoreCase = true)) {
                return BackendUrlValidationResult(
                    isValid = false,
                    normalizedUrl = "",
                    normalizedHost = trimmed,
                    errorMessage = "CYRINIX_API_URL contains a placeholder value ($trimmed).",
                )
            }

            val parsed = runCatching { Url(trimmed) }.getOrNull()
                ?: return BackendUrlValidationResult(
                    isValid = false,
                    normalizedUrl = "",
                    normalizedHost = trimmed,
                    errorMessage = "CYRINIX_API_URL is malformed: $trimmed",
                )

            val scheme = parsed.protocol.name.lowercase()
            val host = parsed.host.lowercase()

            if (host.isBlank()) {
                return BackendUrlValidationResult(
                    isValid = false,
                    normalizedUrl = "",
                    normalizedHost = "invalid-host",
                    errorMessage = "CYRINIX_API_URL must include a valid host.",
                )
            }

            // Environments enforce different rules
            if (isReleaseBuild) {
                // Production Release build rules:
                // 1. Require HTTPS
                if (scheme != "https") {
                    return BackendUrlValidationResult(
                        isValid = false,
                        normalizedUrl = "",
                        normalizedHost = host,
                        errorMessage = "Production builds require HTTPS for CYRINIX_API_URL (got $scheme://$host).",
                    )
                }
                // 2. Prohibit Localhost loopback targets (Android Emulator standard is 10.0.2.2, which is Host Machine loopback)
                if (host in listOf("localhost", "10.0.2.2", "0.0.0.0", "127.0.0.1")) {
                    return BackendUrlValidationResult(
                        isValid = false,
                        normalizedUrl = "",
                        normalizedHost = host,
                        errorMessage = "Localhost or emulator loopback URLs ($host) are prohibited in production builds.",
                    )
                }
            } else {
                // Debug/Dev environment rules:
                // Allow both HTTP and HTTPS, but require a valid non-empty host and recognized scheme.
                if (scheme != "http" && scheme != "https") {
                    return BackendUrlValidationResult(
                        isValid = false,
                        normalizedUrl = "",
                        normalizedHost = host,
                        errorMessage = "Unsupported URL scheme '$scheme' for CYRINIX_API_URL.",
                    )
                }
            }

            return BackendUrlValidationResult(
                isValid = true,
                normalizedUrl = trimmed,
                normalizedHost = if (parsed.specifiedPort != 0 && parsed.specifiedPort != parsed.protocol.defaultPort) {
                    "$host:${parsed.specifiedPort}"
                } else {
                    host
                },
                errorMessage = null,
            )
        }

        // Compatible only when the major version is 4 and not below the required major (4 if unparsable).
        fun isApiVersionCompatible(apiVersion: String, minSupportedApiVersion: String): Boolean {
            val apiParts = apiVersion.trim().split('.')
            val minParts = minSupportedApiVersion.trim().split('.')
            val appMajor = apiParts.firstOrNull()?.toIntOrNull() ?: return false
            val requiredMajor = minParts.firstOrNull()?.toIntOrNull() ?: 4
            return appMajor == 4 && appMajor >= requiredMajor
        }
    }
}
