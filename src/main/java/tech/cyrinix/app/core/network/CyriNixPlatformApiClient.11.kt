package tech.cyrinix.app.core.network

import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * ignoreUnknownKeys keeps extra server fields from failing decoding. explicitNulls = false lets
 * absent nullable fields decode as null. encodeDefaults = true keeps default-valued payload fields
 * in request bodies.
 */
internal val PLATFORM_API_JSON: Json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    explicitNulls = false
    encodeDefaults = true
}

class CyriNixPlatformApiClient constructor(
    private val baseUrl: String
) {
    /**
     * Checked once at construction. While invalid, every call returns false or an empty list
     * without sending a request.
     */
    private val urlValidation = BackendUrlValidator.validate(baseUrl)

    private val jsonParser: Json = PLATFORM_API_JSON

    private val client = HttpClient(CyriNixHttpClient.createPlatformEngine()) {
        install(ContentNegotiation) {
            json(jsonParser)
        }
    }

    suspend fun recordAnnouncementInteraction(
        bearerToken: String?,
        announcementId: String,
        action: String?,
        platform: String,
        appVersion: String,
        deviceId: String?
    ): Boolean {
        // A blank announcement id is rejected before any network call.
        if (!urlValidation.isValid || announcementId.isBlank()) return false
        // Any thrown failure, including transport errors, maps to false.
        return try {
            val response = client.post(getBaseUrl() + "/api/v1/announcements") {
                if (!bearerToken.isNullOrBlank()) header(HttpHeaders.Authorization, "Bearer $bearerToken")
                header("X-CyriNix-Platform", platform)
                header("X-CyriNix-App-Version", appVersion)
                if (!deviceId.isNullOrBlank()) header("X-CyriNix-Device-Id", deviceId)
                contentType(ContentType.Application.Json)
                setBody(AnnouncementInteractionPayload(announcementId, action, platform, appVersion, deviceId))
            }
            // Any 2xx status counts as recorded, and the response body is never read.
            response.status.isSuccess()
        } catch (_: Throwable) { false }
    }

    suspend fun fetchAnnouncements(
        platform: String,
        appVersion: String?,
        deviceId: String?,
        bearerToken: String?
    ): List<PlatformAnnouncementItem> {
        if (!urlValidation.isValid) return emptyList()
        return try {
            val response = client.get(getBaseUrl() + "/api/v1/announcements") {
                parameter("platform", platform)
                header("X-CyriNix-Platform", platform)
                // A blank app version is left out of both the query and the headers.
                if (!appVersion.isNullOrBlank()) {
                    parameter("appVersion", appVersion)
                    header("X-CyriNix-App-Version", appVersion)
                }
                if (!deviceId.isNullOrBlank()) {
                    parameter("deviceId", deviceId)
                    header("X-CyriNix-Device-Id", deviceId)
                }
                if (!bearerToken.isNullOrBlank()) header(HttpHeaders.Authorization, "Bearer $bearerToken")
            }
            val status = response.status.value
            // An unreadable body becomes an empty string, so the decoding below fails into the
            // fallback codes instead of throwing.
            val body = runCatching { response.bodyAsText() }.getOrDefault("")
            val result: PlatformApiResult<PlatformAnnouncementsListResponse> = when {
                // 401 is matched before the generic non-2xx branch. The server's code and message
                // are used when the envelope decodes, with session-expiry defaults otherwise.
                status == 401 -> {
                    val envelope = runCatching {
                        jsonParser.decodeFromString<PlatformApiEnvelope<PlatformAnnouncementsListResponse>>(body)
                    }.getOrNull()
                    PlatformApiResult.Failure(
                        PlatformFailureCategory.UNAUTHORIZED,
                        status,
                        envelope?.error?.code ?: "AUTHENTICATION_EXPIRED",
                        envelope?.error?.message ?: "Your session expired. Sign in again to continue."
                    )
                }
                status !in 200 until 300 -> {
                    val envelope = runCatching {
                        jsonParser.decodeFromString<PlatformApiEnvelope<PlatformAnnouncementsListResponse>>(body)
                    }.getOrNull()
                    // 4xx other than 429, and any status below 200, count as INVALID_RESPONSE. 429
                    // and 5xx count as SERVER_ERROR. For example, 404 gives INVALID_RESPONSE with
                    // code "HTTP_404".
                    val category = if (status < 500 && status != 429) {
                        PlatformFailureCategory.INVALID_RESPONSE
                    } else {
                        PlatformFailureCategory.SERVER_ERROR
                    }
                    PlatformApiResult.Failure(
                        category,
                        status,
                        envelope?.error?.code ?: "HTTP_$status",
                        envelope?.error?.message ?: "Backend returned HTTP $status."
                    )
                }
                else -> {
                    // A valid JSON value that is not an object, such as an array, is also treated
                    // as malformed.
                    val root = runCatching { jsonParser.parseToJsonElement(body).jsonObject }.getOrNull()
                    if (root == null) {
                        PlatformApiResult.Failure(
                            PlatformFailureCategory.INVALID_RESPONSE,
                            status,
                            "MALFORMED_PAYLOAD",
                            "Backend returned malformed JSON."
                        )
                    } else {
                        // Raw envelope fields, used when typed decoding fails or the envelope is unsuccessful
                        val ok = root["ok"]?.jsonPrimitive?.booleanOrNull == true
                        val dataElement = root["data"]
                        // An explicit JSON null for data counts the same as a missing data field.
                        val hasData = dataElement != null && dataElement !is JsonNull
                        // A non-object error value is ignored rather than failing the parse.
                        val errorObject = root["error"]?.let { runCatching { it.jsonObject }.getOrNull() }
                        val errorCode = errorObject?.get("code")?.jsonPrimitive?.contentOrNull
                        val errorMessage = errorObject?.get("message")?.jsonPrimitive?.contentOrNull
                        val decoded = runCatching {
                            jsonParser.decodeFromString<PlatformApiEnvelope<PlatformAnnouncementsListResponse>>(body)
                        }
                        val envelope = decoded.getOrNull()
                        if (envelope == null) {
                            // The server reported success with data, but the typed decode failed.
                            // The serializer's exception text goes into the message, so the schema
                            // drift is visible.
                            if (ok && hasData) {
                                val reason = decoded.exceptionOrNull()?.message
                                    ?: "Unable to deserialize response payload"
                                PlatformApiResult.Failure(
                                    PlatformFailureCategory.INVALID_RESPONSE,
                                    status,
                                    "SCHEMA_MISMATCH",
                                    "Backend response schema mismatch: $reason"
                                )
                            } else {
                                PlatformApiResult.Failure(
                                    PlatformFailureCategory.INVALID_RESPONSE,
                                    status,
                                    errorCode ?: "MALFORMED_PAYLOAD",
                                    errorMessage ?: "Backend returned malformed JSON."
                                )
                            }
                        } else {
                            val data = envelope.data
                            // Success needs both ok and non-null data. The decoded envelope's
                            // error fields take precedence over the raw ones.
                            if (envelope.ok && data != null) {
                                PlatformApiResult.Success(data, status)
                            } else {
                                PlatformApiResult.Failure(
                                    PlatformFailureCategory.INVALID_RESPONSE,
                                    status,
                                    envelope.error?.code ?: errorCode ?: "INVALID_ENVELOPE",
                                    envelope.error?.message ?: errorMessage
                                        ?: "Backend response envelope was unsuccessful or empty."
                                )
                            }
                        }
                    }
                }
            }
            // Only a Success carries items. Every Failure ends as an empty list, the same as a
            // thrown transport error.
            val data = if (result is PlatformApiResult.Success) result.data else null
            // An empty announcements list falls back to the items list
            data?.let { it.announcements?.ifEmpty { it.items } } ?: emptyList()
        } catch (_: Throwable) {
            emptyList()
        }
    }

}
