package tech.cyrinix.app.core.network

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class CyriNixPlatformApiClient(
    httpClient: HttpClient? = null
) {
    /**
     * Extra backend fields are ignored rather than failing decoding.
     */
    private val jsonParser = Json { ignoreUnknownKeys = true }

    private val client = httpClient ?: HttpClient()

    // Fetches the signed-in user's profile and maps the reply to a result.
    suspend fun fetchProfileResult(bearerToken: String): PlatformApiResult<PlatformUserProfile> {
        // Any non-null result from ensureConfigured is returned before the token is checked.
        ensureConfigured()?.let { return it }
        // A blank token fails locally with a synthetic 401 and sends no request.
        if (bearerToken.isBlank()) {
            return PlatformApiResult.Failure(PlatformFailureCategory.UNAUTHORIZED, 401, "MISSING_TOKEN", "Authentication token is missing.")
        }

        return try {
            val url = "$baseUrl/api/v1/me"

            val response = client.get {
                url(url)
                header(HttpHeaders.Authorization, "Bearer $bearerToken")
            }

            val status = response.status.value
            // An unreadable body is treated as empty.
            val raw = runCatching { response.bodyAsText() }.getOrDefault("")
            when (status) {
                401 -> {
                    // Keeps the server's 401 code and message when the body decodes, otherwise
                    // uses the session-expired defaults.
                    val fallback = runCatching { jsonParser.decodeFromString(PlatformApiEnvelope.serializer(PlatformUserProfileWrapper.serializer()), raw) }.getOrNull()
                    PlatformApiResult.Failure(
                        PlatformFailureCategory.UNAUTHORIZED,
                        status,
                        fallback?.error?.code ?: "AUTHENTICATION_EXPIRED",
                        fallback?.error?.message ?: "Your session expired. Sign in again to continue."
                    )
                }

                in 200..299 -> {
                    val body = runCatching { jsonParser.parseToJsonElement(raw).jsonObject }.getOrNull()
                        ?: return PlatformApiResult.Failure(PlatformFailureCategory.INVALID_RESPONSE, status, "MALFORMED_PAYLOAD", "Backend returned malformed JSON.")
                    // A missing or non-boolean "ok" counts as false.
                    val ok = body["ok"]?.jsonPrimitive?.booleanOrNull ?: false
                    // A "data" key holding JSON null counts as absent.
                    val hasData = body["data"]?.let { it !is JsonNull } == true
                    // Read from the loose JSON tree so a server error code survives when typed
                    // decoding fails; a non-object "error" yields null.
                    val errorFallbackCode = body["error"]?.let { runCatching { it.jsonObject }.getOrNull() }?.get("code")?.jsonPrimitive?.contentOrNull
                    val errorFallbackMessage = body["error"]?.let { runCatching { it.jsonObject }.getOrNull() }?.get("message")?.jsonPrimitive?.contentOrNull

                    val parsed = runCatching {
                        jsonParser.decodeFromString(PlatformApiEnvelope.serializer(PlatformUserProfileWrapper.serializer()), raw)
                    }

                    // Typed decoding failed. If the loose read shows ok with non-null data, the
                    // body claimed success but does not fit the schema. Otherwise the server's own
                    // error code and message are kept when they could be read.
                    val envelope = parsed.getOrElse { parseError ->
                        if (ok && hasData) {
                            return PlatformApiResult.Failure(
                                PlatformFailureCategory.INVALID_RESPONSE,
                                status,
                                "SCHEMA_MISMATCH",
                                "Backend response schema mismatch: ${parseError.message ?: "Unable to deserialize response payload"}"
                            )
                        }

                        return PlatformApiResult.Failure(
                            PlatformFailureCategory.INVALID_RESPONSE,
                            status,
                            errorFallbackCode ?: "MALFORMED_PAYLOAD",
                            errorFallbackMessage ?: "Backend returned malformed JSON."
                        )
                    }

                    val data = envelope.data
                    // ok with null data is still a failure. The code comes from the typed error,
                    // then the loose error, then INVALID_ENVELOPE.
                    if (envelope.ok && data != null) {
                        PlatformApiResult.Success(data, status)
                    } else {
                        PlatformApiResult.Failure(
                            PlatformFailureCategory.INVALID_RESPONSE,
                            status,
                            envelope.error?.code ?: errorFallbackCode ?: "INVALID_ENVELOPE",
                            envelope.error?.message ?: errorFallbackMessage ?: "Backend response envelope was unsuccessful or empty."
                        )
                    }
                }

                else -> {
                    val fallback = runCatching { jsonParser.decodeFromString(PlatformApiEnvelope.serializer(PlatformUserProfileWrapper.serializer()), raw) }.getOrNull()
                    // Only 5xx and 429 count as SERVER_ERROR; any other non-2xx status, 3xx
                    // included, is INVALID_RESPONSE.
                    val category = if (response.status.value >= 500 || response.status.value == 429) {
                        PlatformFailureCategory.SERVER_ERROR
                    } else {
                        PlatformFailureCategory.INVALID_RESPONSE
                    }
                    PlatformApiResult.Failure(
                        category,
                        response.status.value,
                        fallback?.error?.code ?: "HTTP_${response.status.value}",
                        fallback?.error?.message ?: "Backend returned HTTP ${response.status.value}."
                    )
                }
            }.let { result ->
                when (result) {
                    is PlatformApiResult.Failure -> result
                    is PlatformApiResult.Success -> {
                        // A 2xx success still holds the wrapper; a null user falls back to
                        // decoding "data" as the profile itself.
                        val wrapped = result.data
                        val profile = wrapped.user
                        if (profile != null) {
                            PlatformApiResult.Success(profile, result.httpStatus)
                        } else {
                            // Falls back to reading the profile directly from the envelope data.
                            val rawAgain = response.bodyAsText()
                            val fallbackEnvelope = runCatching {
                                jsonParser.decodeFromString(
                                    PlatformApiEnvelope.serializer(PlatformUserProfile.serializer()),
                                    rawAgain
                                )
                            }.getOrNull()
                            val direct = fallbackEnvelope?.data
                            if (direct != null) {
                                PlatformApiResult.Success(direct, result.httpStatus)
                            } else {
                                PlatformApiResult.Failure(PlatformFailureCategory.INVALID_RESPONSE, result.httpStatus, "INVALID_PROFILE_PAYLOAD", "Unable to decode user profile.")
                            }
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            classifyThrowable(t)
        }
    }

}
