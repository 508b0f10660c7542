package tech.cyrinix.app.core.network

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// This file shows part 1 of 19 of the CyriNixPlatformApiClient class. This part covers the
// client setup, backend URL access, configuration checks, failure classification and
// decoding of the platform API response envelope.
// Members used here but declared in other parts:
//   fun resolveValidatedBackendUrl(rawConfiguredUrl: String, isReleaseBuild: Boolean): BackendUrlValidationResult
class CyriNixPlatformApiClient(
    val rawConfiguredUrl: String = "",
    val isReleaseBuild: Boolean = false,
    customClient: HttpClient? = null
) {
    /**
     * Validated once at construction. Every request reuses this result, and baseUrl is always its
     * normalized form.
     */
    val urlValidation = resolveValidatedBackendUrl(rawConfiguredUrl, isReleaseBuild)
    val baseUrl: String get() = urlValidation.normalizedUrl

    /**
     * Unknown keys are ignored so new backend fields don't break decoding, and coerceInputValues
     * lets unknown enum values fall back to property defaults.
     */
    private val jsonParser = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    /**
     * An injected customClient replaces this whole block, so it gets none of these plugins,
     * timeouts, headers or the lenient parser.
     */
    private val client = customClient ?: HttpClient {
        install(ContentNegotiation) {
            json(jsonParser)
        }
        install(HttpTimeout) {
            requestTimeoutMillis = 10_000L
            connectTimeoutMillis = 8_000L
            socketTimeoutMillis = 12_000L
        }
        defaultRequest {
            header(HttpHeaders.Accept, "application/json")
            header(HttpHeaders.ContentType, "application/json")
        }
    }

    // Pending telemetry event queue
    private val pendingTelemetryEvents = mutableListOf<TelemetryEventPayload>()

    // Configuration guard: returns a failure when the backend URL is invalid
    private fun ensureConfigured(): PlatformApiResult.Failure? {
        // The status is null because no request was sent.
        if (!urlValidation.isValid) {
            return PlatformApiResult.Failure(PlatformFailureCategory.CONFIGURATION_ERROR, null, "CONFIGURATION_ERROR", urlValidation.errorMessage ?: "Invalid backend configuration.")
        }
        return null
    }

    // Classify a caught throwable into a typed failure
    private fun Throwable.classifyThrowable(): PlatformApiResult.Failure {
        // Falls back to the class name, then a fixed text, so the failure message is never empty.
        val raw = message ?: this::class.simpleName ?: "Network error"
        val lower = raw.lowercase()
        return when {
            // Timeouts are also matched by message text, so any exception whose message contains
            // "timeout" or "timed out" maps to TIMEOUT.
            this is HttpRequestTimeoutException ||
            lower.contains("timeout") || lower.contains("timed out") ->
                PlatformApiResult.Failure(PlatformFailureCategory.TIMEOUT, null, "CONNECTION_TIMED_OUT", "Connection to ${urlValidation.host} timed out.")
            else -> PlatformApiResult.Failure(PlatformFailureCategory.NETWORK_UNAVAILABLE, null, "SERVER_UNREACHABLE", "Unable to connect to ${urlValidation.host}: $raw")
        }
    }

    // Unwrap the {ok,data,error} envelope and return a typed result
    private suspend inline fun <reified T> io.ktor.client.statement.HttpResponse.decodeEnvelopeResponse(): PlatformApiResult<T> {
        val statusCode = status.value
        // An unreadable body becomes "", which later fails as malformed JSON on success codes.
        val rawBody = runCatching { bodyAsText() }.getOrDefault("")

        return when {
            // Checked before the general non-2xx branch so that 401 always maps to UNAUTHORIZED.
            statusCode == 401 -> {
                val envelope = runCatching { jsonParser.decodeFromString<PlatformApiEnvelope<T>>(rawBody) }.getOrNull()
                PlatformApiResult.Failure(PlatformFailureCategory.UNAUTHORIZED, statusCode, envelope?.error?.code ?: "AUTHENTICATION_EXPIRED", envelope?.error?.message ?: "Your session expired. Sign in again to continue.")
            }
            statusCode !in 200..299 -> {
                val envelope = runCatching { jsonParser.decodeFromString<PlatformApiEnvelope<T>>(rawBody) }.getOrNull()
                // 429 is grouped with 5xx. Other codes, such as 404, become INVALID_RESPONSE with
                // code "HTTP_404" unless the body carries an error.
                val category = if (statusCode >= 500 || statusCode == 429) PlatformFailureCategory.SERVER_ERROR else PlatformFailureCategory.INVALID_RESPONSE
                PlatformApiResult.Failure(category, statusCode, envelope?.error?.code ?: "HTTP_$statusCode", envelope?.error?.message ?: "Backend returned HTTP $statusCode.")
            }
            else -> {
                val root = runCatching { jsonParser.parseToJsonElement(rawBody).jsonObject }.getOrNull()
                    ?: return PlatformApiResult.Failure(PlatformFailureCategory.INVALID_RESPONSE, statusCode, "MALFORMED_PAYLOAD", "Backend returned malformed JSON.")
                // The raw tree is read separately so error code and message survive even when the
                // typed decode fails.
                val ok = root["ok"]?.jsonPrimitive?.booleanOrNull == true
                val hasData = root["data"] != null && root["data"] !is kotlinx.serialization.json.JsonNull
                val errorObject = root["error"]?.let { runCatching { it.jsonObject }.getOrNull() }
                val errorCode = errorObject?.get("code")?.jsonPrimitive?.contentOrNull
                val errorMessage = errorObject?.get("message")?.jsonPrimitive?.contentOrNull
                val decoded = runCatching { jsonParser.decodeFromString<PlatformApiEnvelope<T>>(rawBody) }
                val envelope = decoded.getOrNull()
                if (envelope == null) {
                    // A body with ok and data that still fails typed decoding is reported as
                    // SCHEMA_MISMATCH, not malformed JSON.
                    if (ok && hasData) {
                        val reason = decoded.exceptionOrNull()?.message ?: "Unable to deserialize response payload"
                        return PlatformApiResult.Failure(PlatformFailureCategory.INVALID_RESPONSE, statusCode, "SCHEMA_MISMATCH", "Backend response schema mismatch: $reason")
                    }
                    return PlatformApiResult.Failure(PlatformFailureCategory.INVALID_RESPONSE, statusCode, errorCode ?: "MALFORMED_PAYLOAD", errorMessage ?: "Backend returned malformed JSON.")
                }
                val data = envelope.data
                // A body with ok=true but null data still fails. Typed error fields take
                // precedence over raw-tree ones.
                if (envelope.ok && data != null)
                    PlatformApiResult.Success(data, statusCode)
                else
                    PlatformApiResult.Failure(PlatformFailureCategory.INVALID_RESPONSE, statusCode, envelope.error?.code ?: errorCode ?: "INVALID_ENVELOPE", envelope.error?.message ?: errorMessage ?: "Backend response envelope was unsuccessful or empty.")
            }
        }
    }

}
