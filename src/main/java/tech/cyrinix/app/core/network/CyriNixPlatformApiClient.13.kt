package tech.cyrinix.app.core.network

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class CyriNixPlatformApiClient(
    private val httpClient: HttpClient,
    private val jsonParser: Json
) {
    // Checks that the client is configured and the token is present, sends the password change
    // request and maps the reply to a result.
    suspend fun changePasswordResult(
        bearerToken: String,
        currentPassword: String,
        newPassword: String,
        revokeOtherSessions: Boolean = true
    ): PlatformApiResult<PlatformChangePasswordResponse> {
        // A non-null result from ensureConfigured is returned as-is, before any request is made.
        ensureConfigured()?.let { return it }
        // A blank token is rejected locally with a synthetic 401, so no request goes out without
        // credentials.
        if (bearerToken.isBlank()) {
            return PlatformApiResult.Failure(
                category = PlatformFailureCategory.UNAUTHORIZED,
                statusCode = 401,
                code = "MISSING_TOKEN",
                message = "Authentication required."
            )
        }

        val response = try {
            httpClient.post("${getBaseUrl()}/api/v1/me/password") {
                header(HttpHeaders.Authorization, "Bearer $bearerToken")
                contentType(ContentType.Application.Json)
                setBody(
                    ChangePasswordRequestPayload(
                        currentPassword = currentPassword,
                        newPassword = newPassword,
                        revokeOtherSessions = revokeOtherSessions
                    )
                )
            }
        } catch (t: Throwable) {
            return classifyThrowable(t)
        }

        val statusCode = try {
            response.status.value
        } catch (t: Throwable) {
            return classifyThrowable(t)
        }
        // An unreadable body becomes the empty string, so parsing fails later and the fallback
        // codes apply instead of an exception.
        val responseText = runCatching { response.bodyAsText() }.getOrDefault("")
        val fallbackMessage = "Backend returned malformed JSON."
        val fallbackCode = "MALFORMED_PAYLOAD"

        return try {
            when {
                // 401 is checked before the success range. An unparseable body still yields
                // AUTHENTICATION_EXPIRED with a sign-in message.
                statusCode == 401 -> {
                    val envelope = runCatching {
                        jsonParser.decodeFromString(
                            PlatformApiEnvelope.serializer(PlatformChangePasswordResponse.serializer()),
                            responseText
                        )
                    }.getOrNull()
                    PlatformApiResult.Failure(
                        category = PlatformFailureCategory.UNAUTHORIZED,
                        statusCode = statusCode,
                        code = envelope?.error?.code ?: "AUTHENTICATION_EXPIRED",
                        message = envelope?.error?.message ?: "Your session expired. Sign in again to continue."
                    )
                }

                statusCode in 200..299 -> {
                    val root = runCatching {
                        // The root must be a JSON object. An array, primitive or empty body
                        // returns MALFORMED_PAYLOAD.
                        jsonParser.parseToJsonElement(responseText).jsonObject
                    }.getOrNull() ?: return PlatformApiResult.Failure(
                        category = PlatformFailureCategory.INVALID_RESPONSE,
                        statusCode = statusCode,
                        code = "MALFORMED_PAYLOAD",
                        message = "Backend returned malformed JSON."
                    )
                    // Treats the body as a successful envelope only when "ok" is true and "data"
                    // is present and not JSON null. This decides whether a decode failure below
                    // counts as a schema mismatch or an ordinary error body.
                    val looksLikeEnvelope = root["ok"]?.jsonPrimitive?.booleanOrNull == true && root["data"].let { it != null && it !is JsonNull }
                    val backendErrorObj = root["error"]?.let { runCatching { it.jsonObject }.getOrNull() }
                    var backendCode = backendErrorObj?.get("code")?.jsonPrimitive?.contentOrNull
                    var backendMessage = backendErrorObj?.get("message")?.jsonPrimitive?.contentOrNull

                    val envelopeResult = runCatching {
                        jsonParser.decodeFromString(
                            PlatformApiEnvelope.serializer(PlatformChangePasswordResponse.serializer()),
                            responseText
                        )
                    }
                    // If typed decoding fails, a body that looked like a successful envelope
                    // becomes SCHEMA_MISMATCH with the decoder's message. Any other body reports
                    // the raw "error" code and message, or the malformed-payload fallback.
                    val envelope = envelopeResult.getOrNull() ?: return if (looksLikeEnvelope) {
                        val err = envelopeResult.exceptionOrNull()
                        PlatformApiResult.Failure(
                            category = PlatformFailureCategory.INVALID_RESPONSE,
                            statusCode = statusCode,
                            code = "SCHEMA_MISMATCH",
                            message = "Backend response schema mismatch: ${err?.message ?: "Unable to deserialize response payload"}"
                        )
                    } else {
                        PlatformApiResult.Failure(
                            category = PlatformFailureCategory.INVALID_RESPONSE,
                            statusCode = statusCode,
                            code = backendCode ?: fallbackCode,
                            message = backendMessage ?: fallbackMessage
                        )
                    }

                    val data = envelope.data
                    // A 2xx reply can still fail when ok is false or data is null. The code and
                    // message come from the decoded error first, then from the raw JSON, then from
                    // a generic default.
                    if (!envelope.ok || data == null) {
                        backendCode = envelope.error?.code ?: backendCode ?: "INVALID_ENVELOPE"
                        backendMessage = envelope.error?.message ?: backendMessage ?: "Backend response envelope was unsuccessful or empty."
                        return PlatformApiResult.Failure(
                            category = PlatformFailureCategory.INVALID_RESPONSE,
                            statusCode = statusCode,
                            code = backendCode,
                            message = backendMessage
                        )
                    }
                    PlatformApiResult.Success(data = data, statusCode = statusCode)
                }

                else -> {
                    val envelope = runCatching {
                        jsonParser.decodeFromString(
                            PlatformApiEnvelope.serializer(PlatformChangePasswordResponse.serializer()),
                            responseText
                        )
                    }.getOrNull()
                    // 4xx statuses other than 429 map to INVALID_RESPONSE, as do 1xx and 3xx. 429
                    // and 5xx map to SERVER_ERROR. For example, 404 gives "HTTP_404" when the body
                    // has no error code.
                    val category = if (statusCode < 500 && statusCode != 429) {
                        PlatformFailureCategory.INVALID_RESPONSE
                    } else {
                        PlatformFailureCategory.SERVER_ERROR
                    }
                    PlatformApiResult.Failure(
                        category = category,
                        statusCode = statusCode,
                        code = envelope?.error?.code ?: "HTTP_$statusCode",
                        message = envelope?.error?.message ?: "Backend returned HTTP $statusCode."
                    )
                }
            }
        } catch (t: Throwable) {
            // Anything thrown while mapping the reply is classified the same way as a transport
            // failure.
            classifyThrowable(t)
        }
    }
}
