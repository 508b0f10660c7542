package tech.cyrinix.app.core.network

import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

class CyriNixPlatformApiClient(
    private val urlValidation: BackendUrlValidationResult,
    private val jsonParser: Json,
    private val client: HttpClient,
) {
    suspend fun deleteAccount(bearerToken: String): Boolean {
        // An invalid URL or blank token returns false without sending a request.
        if (!urlValidation.isValid || bearerToken.isBlank()) return false
        return runCatching {
            client.delete("$baseUrl/api/v1/me") {
                header(HttpHeaders.Authorization, "Bearer $bearerToken")
            }.status.isSuccess()
        }.getOrDefault(false)
    }

    suspend fun fetchDevices(bearerToken: String): List<PlatformDeviceItem> =
        (fetchDevicesResult(bearerToken) as? PlatformApiResult.Success)?.data ?: emptyList()

    suspend fun fetchBootstrapConfiguration(
        platform: String,
        appVersion: String,
        deviceId: String? = null,
        bearerToken: String? = null,
    ): PlatformBootstrapResponse? =
        (fetchBootstrapConfigurationResult(platform, appVersion, deviceId, bearerToken) as? PlatformApiResult.Success)?.data

    suspend fun fetchRemoteProviders(category: String? = null): List<RemoteProviderConfigItem> {
        if (!urlValidation.isValid) return emptyList()
        // Transport exceptions return an empty list, so callers cannot tell a failed call from no
        // providers.
        val response = runCatching {
            client.get("$baseUrl/api/v1/providers") {
                // A blank category sends no parameter at all.
                category?.takeIf { it.isNotBlank() }?.let { parameter("category", it) }
            }
        }.getOrElse { return emptyList() }

        val status = response.status.value
        // A failed body read yields "", which fails both parses, so the error fields fall back to
        // their defaults.
        val rawBody = runCatching { response.bodyAsText() }.getOrDefault("")
        val parsed =
            runCatching {
                jsonParser.decodeFromString(
                    PlatformApiEnvelope.serializer(PlatformProvidersListResponse.serializer()),
                    rawBody,
                )
            }
        val envelope = parsed.getOrNull()

        val status_result: PlatformApiResult<PlatformProvidersListResponse> = when {
            // 401 is checked before the 2xx range test so it maps to UNAUTHORIZED rather than the
            // generic HTTP failure.
            status == 401 -> PlatformApiResult.Failure(
                PlatformFailureCategory.UNAUTHORIZED,
                status,
                envelope?.error?.code ?: "AUTHENTICATION_EXPIRED",
                envelope?.error?.message ?: "Your session expired. Sign in again to continue.",
            )
            // 5xx and 429 count as SERVER_ERROR; every other non-2xx, 3xx included, counts as
            // INVALID_RESPONSE.
            status !in 200..299 -> PlatformApiResult.Failure(
                if (status >= 500 || status == 429) PlatformFailureCategory.SERVER_ERROR else PlatformFailureCategory.INVALID_RESPONSE,
                status,
                envelope?.error?.code ?: "HTTP_$status",
                envelope?.error?.message ?: "Backend returned HTTP $status.",
            )
            else -> {
                // Re-parse the body as raw JSON so the ok, data and error fields can still be read
                // when the typed decode above failed.
                val jsonObject = runCatching { jsonParser.parseToJsonElement(rawBody).jsonObject }.getOrNull()
                if (jsonObject == null) {
                    PlatformApiResult.Failure(PlatformFailureCategory.INVALID_RESPONSE, status, "MALFORMED_PAYLOAD", "Backend returned malformed JSON.")
                } else {
                    // A missing or non-boolean ok is treated as false.
                    val ok = (jsonObject["ok"] as? JsonPrimitive)?.booleanOrNull == true
                    // An explicit JSON null counts as no data.
                    val hasData = jsonObject["data"].let { it != null && it !is JsonNull }
                    val errorObj = jsonObject["error"]?.let { runCatching { it.jsonObject }.getOrNull() }
                    val errorCode = (errorObj?.get("code") as? JsonPrimitive)?.contentOrNull
                    val errorMessage = (errorObj?.get("message") as? JsonPrimitive)?.contentOrNull
                    when {
                        // A successful payload that still fails to decode points to a schema change.
                        envelope == null && ok && hasData -> PlatformApiResult.Failure(
                            PlatformFailureCategory.INVALID_RESPONSE,
                            status,
                            "SCHEMA_MISMATCH",
                            "Backend response schema mismatch: ${parsed.exceptionOrNull()?.message ?: "Unable to deserialize response payload"}",
                        )
                        // Here the typed decode failed and the payload was not a successful one
                        // with data, so any error fields from the raw JSON are used.
                        envelope == null -> PlatformApiResult.Failure(
                            PlatformFailureCategory.INVALID_RESPONSE,
                            status,
                            errorCode ?: "MALFORMED_PAYLOAD",
                            errorMessage ?: "Backend returned malformed JSON.",
                        )
                        // ok with null data falls through to INVALID_ENVELOPE. On success, null
                        // providers returns an empty list without consulting items.
                        envelope.ok && envelope.data != null -> PlatformApiResult.Success(envelope.data, status)
                        else -> PlatformApiResult.Failure(
                            PlatformFailureCategory.INVALID_RESPONSE,
                            status,
                            envelope.error?.code ?: errorCode ?: "INVALID_ENVELOPE",
                            envelope.error?.message ?: errorMessage ?: "Backend response envelope was unsuccessful or empty.",
                        )
                    }
                }
            }
        }

        // An empty providers list falls back to the items list.
        return (status_result as? PlatformApiResult.Success)?.data
            ?.let { it.providers?.ifEmpty { it.items } }
            ?: emptyList()
    }
}
