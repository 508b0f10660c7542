package tech.cyrinix.app.core.network

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

sealed interface PlatformApiResult<out T> {
    data class Success<T>(val data: T, val httpStatus: Int) : PlatformApiResult<T>

    data class Failure(
        val category: PlatformFailureCategory,
        val httpStatus: Int?,
        val code: String,
        val message: String,
    ) : PlatformApiResult<Nothing>
}

enum class PlatformFailureCategory {
    NOT_CONFIGURED,
    UNAUTHORIZED,
    VALIDATION,
    SERVER_ERROR,
    NETWORK_ERROR,
    INVALID_RESPONSE,
}

@Serializable
data class PlatformApiErrorDetail(
    val code: String? = null,
    val message: String? = null,
)

@Serializable
data class PlatformApiEnvelope<T>(
    val ok: Boolean = false,
    val data: T? = null,
    val error: PlatformApiErrorDetail? = null,
)

@Serializable
data class SyncUserPreferencesPayload(
    val personalizationEnabled: Boolean,
    val onboardingCompleted: Boolean,
    val selectedGenreIds: List<Int> = emptyList(),
    val baselineVector: JsonObject? = null,
    val genreWeights: JsonObject? = null,
    val providerWeights: JsonObject? = null,
    val tokenWeights: JsonObject? = null,
    val likedCount: Int,
    val dislikedCount: Int,
    val removedFromWatchlistCount: Int,
    val syncedAtMillis: Long,
)

@Serializable
internal data class PlatformPreferencesWrapper(
    val preferences: SyncUserPreferencesPayload? = null,
)

class CyriNixPlatformApiClient(
    private val jsonParser: Json,
    private val client: HttpClient,
) {

    suspend fun updatePreferencesResult(
        bearerToken: String,
        preferences: SyncUserPreferencesPayload?,
    ): PlatformApiResult<SyncUserPreferencesPayload?> {
        // A non-null result from ensureConfigured is returned as-is, before the token check or any
        // network call.
        ensureConfigured()?.let { return it }
        // A blank token fails with a synthetic 401 before any request is sent.
        if (bearerToken.isBlank()) {
            return PlatformApiResult.Failure(
                PlatformFailureCategory.UNAUTHORIZED,
                httpStatus = 401,
                code = "MISSING_TOKEN",
                message = "Authentication required.",
            )
        }
        return try {
            val response: HttpResponse = client.put("$baseUrl/api/v1/me/preferences") {
                header(HttpHeaders.Authorization, "Bearer $bearerToken")
                contentType(ContentType.Application.Json)
                setBody(preferences)
            }
            val status = response.status.value
            // If the body cannot be read it becomes empty. On 2xx that empty text fails to parse
            // and is reported as MALFORMED_PAYLOAD; other statuses fall back to their default
            // codes.
            val bodyText = runCatching { response.bodyAsText() }.getOrDefault("")

            val result: PlatformApiResult<PlatformPreferencesWrapper> = when {
                // 401 is matched before the 2xx range. Error fields from the envelope override the
                // default code and message when the body decodes.
                status == 401 -> {
                    val envelope = runCatching {
                        jsonParser.decodeFromString<PlatformApiEnvelope<PlatformPreferencesWrapper>>(bodyText)
                    }.getOrNull()
                    PlatformApiResult.Failure(
                        PlatformFailureCategory.UNAUTHORIZED,
                        httpStatus = status,
                        code = envelope?.error?.code ?: "AUTHENTICATION_EXPIRED",
                        message = envelope?.error?.message ?: "Your session expired. Sign in again to continue.",
                    )
                }
                status in 200..299 -> {
                    // A body that is valid JSON but not an object, such as an array or a bare
                    // value, also yields null here.
                    val root = runCatching { jsonParser.parseToJsonElement(bodyText).jsonObject }.getOrNull()
                    if (root == null) {
                        PlatformApiResult.Failure(
                            PlatformFailureCategory.INVALID_RESPONSE,
                            httpStatus = status,
                            code = "MALFORMED_PAYLOAD",
                            message = "Backend returned malformed JSON.",
                        )
                    } else {
                        // Raw fields are read first so that a failed typed decode can still report them.
                        val okFlag = root["ok"]?.jsonPrimitive?.booleanOrNull == true
                        val dataElement = root["data"]
                        // An explicit JSON null for data counts as absent.
                        val hasData = dataElement != null && dataElement !is JsonNull
                        // An error field that is not an object is ignored rather than failing the
                        // response.
                        val errorObject = root["error"]?.let { runCatching { it.jsonObject }.getOrNull() }
                        val rawCode = errorObject?.get("code")?.jsonPrimitive?.contentOrNull
                        val rawMessage = errorObject?.get("message")?.jsonPrimitive?.contentOrNull
                        val decoded = runCatching {
                            jsonParser.decodeFromString<PlatformApiEnvelope<PlatformPreferencesWrapper>>(bodyText)
                        }
                        val envelope = decoded.getOrNull()
                        if (envelope == null) {
                            // ok true with non-null data means the backend reported success but
                            // the shape did not match the typed model, so the decoder's exception
                            // text is surfaced instead of a generic message.
                            if (okFlag && hasData) {
                                val reason = decoded.exceptionOrNull()?.message
                                    ?: "Unable to deserialize response payload"
                                PlatformApiResult.Failure(
                                    PlatformFailureCategory.INVALID_RESPONSE,
                                    httpStatus = status,
                                    code = "SCHEMA_MISMATCH",
                                    message = "Backend response schema mismatch: $reason",
                                )
                            } else {
                                // Otherwise the server's own error code and message are preferred,
                                // since the typed decode failed but the raw fields may still be
                                // readable.
                                PlatformApiResult.Failure(
                                    PlatformFailureCategory.INVALID_RESPONSE,
                                    httpStatus = status,
                                    code = rawCode ?: "MALFORMED_PAYLOAD",
                                    message = rawMessage ?: "Backend returned malformed JSON.",
                                )
                            }
                        } else {
                            val data = envelope.data
                            // A 2xx status alone is not success: ok must be true and data
                            // non-null, or this becomes INVALID_RESPONSE.
                            if (envelope.ok && data != null) {
                                PlatformApiResult.Success(data, status)
                            } else {
                                PlatformApiResult.Failure(
                                    PlatformFailureCategory.INVALID_RESPONSE,
                                    httpStatus = status,
                                    code = envelope.error?.code ?: rawCode ?: "INVALID_ENVELOPE",
                                    message = envelope.error?.message ?: rawMessage
                                        ?: "Backend response envelope was unsuccessful or empty.",
                                )
                            }
                        }
                    }
                }
                else -> {
                    val envelope = runCatching {
                        jsonParser.decodeFromString<PlatformApiEnvelope<PlatformPreferencesWrapper>>(bodyText)
                    }.getOrNull()
                    // 401 is handled earlier, so this sends the remaining statuses below 500
                    // (other 4xx, plus any 1xx or 3xx) to INVALID_RESPONSE. 429 and 5xx go to
                    // SERVER_ERROR.
                    val category = if (status < 500 && status != 429) {
                        PlatformFailureCategory.INVALID_RESPONSE
                    } else {
                        PlatformFailureCategory.SERVER_ERROR
                    }
                    PlatformApiResult.Failure(
                        category,
                        httpStatus = status,
                        code = envelope?.error?.code ?: "HTTP_$status",
                        message = envelope?.error?.message ?: "Backend returned HTTP $status.",
                    )
                }
            }

            // A 2xx envelope whose wrapper has no preferences still succeeds and echoes back the
            // payload that was sent, which may itself be null. For example, {"ok":true,"data":{}}
            // returns Success carrying the caller's own preferences.
            when (result) {
                is PlatformApiResult.Failure -> result
                is PlatformApiResult.Success ->
                    PlatformApiResult.Success(result.data.preferences ?: preferences, result.httpStatus)
            }
        } catch (throwable: Throwable) {
            // Any throwable from the request or from reading the response is mapped by
            // classifyThrowable, not rethrown.
            classifyThrowable(throwable)
        }
    }

}
