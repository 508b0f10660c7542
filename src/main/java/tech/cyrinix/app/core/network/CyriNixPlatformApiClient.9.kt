package tech.cyrinix.app.core.network

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class CyriNixPlatformApiClient(
    private val urlValidation: BackendUrlValidationResult,
    private val jsonParser: Json,
    private val client: HttpClient,
) {

        /**
         * Only a Success returns data. Every Failure category, an invalid URL and any thrown
         * exception all collapse to null, so callers cannot tell them apart.
         */
        suspend fun requestPasswordReset(email: String): PlatformPasswordResetResponse? {
            if (!urlValidation.isValid) return null
            return runCatching {
                val response = client.post("$baseUrl/api/v1/auth/password-reset") {
                    contentType(ContentType.Application.Json)
                    setBody(PasswordResetRequestPayload(email = email.trim()))
                }
                val statusCode = response.status.value
                // If the body cannot be read, it becomes an empty string. That then fails every
                // decode below and falls through to the fallback codes and messages.
                val payload = runCatching { response.bodyAsText() }.getOrNull().orEmpty()
                when {
                    // This must stay ahead of the non-2xx branch, because 401 also falls outside
                    // 200..299 and would otherwise get the generic HTTP_401 code.
                    statusCode == 401 -> {
                        val envelope = runCatching {
                            jsonParser.decodeFromString(
                                PlatformApiEnvelope.serializer(PlatformPasswordResetResponse.serializer()),
                                payload,
                            )
                        }.getOrNull()
                        PlatformApiResult.Failure(
                            category = PlatformFailureCategory.UNAUTHORIZED,
                            statusCode = statusCode,
                            errorCode = envelope?.error?.code ?: "AUTHENTICATION_EXPIRED",
                            message = envelope?.error?.message ?: "Your session expired. Sign in again to continue.",
                        )
                    }
                    statusCode !in 200..299 -> {
                        val envelope = runCatching {
                            jsonParser.decodeFromString(
                                PlatformApiEnvelope.serializer(PlatformPasswordResetResponse.serializer()),
                                payload,
                            )
                        }.getOrNull()
                        // 429 is grouped with 5xx as SERVER_ERROR. Every other non-2xx status,
                        // including other 4xx, becomes INVALID_RESPONSE.
                        val category = if (statusCode >= 500 || statusCode == 429) {
                            PlatformFailureCategory.SERVER_ERROR
                        } else {
                            PlatformFailureCategory.INVALID_RESPONSE
                        }
                        PlatformApiResult.Failure(
                            category = category,
                            statusCode = statusCode,
                            errorCode = envelope?.error?.code ?: "HTTP_$statusCode",
                            message = envelope?.error?.message ?: "Backend returned HTTP $statusCode.",
                        )
                    }
                    else -> {
                        // A body that is valid JSON but not an object, such as an array, also
                        // gives null here.
                        val root = runCatching { jsonParser.parseToJsonElement(payload).jsonObject }.getOrNull()
                        if (root == null) {
                            PlatformApiResult.Failure(
                                category = PlatformFailureCategory.INVALID_RESPONSE,
                                statusCode = statusCode,
                                errorCode = "MALFORMED_PAYLOAD",
                                message = "Backend returned malformed JSON.",
                            )
                        } else {
                            // Raw envelope fields, used when the typed envelope cannot be decoded.
                            val ok = root["ok"]?.jsonPrimitive?.booleanOrNull == true
                            // An explicit "data": null counts as absent, the same as a missing
                            // key.
                            val hasData = root["data"] != null && root["data"] !is kotlinx.serialization.json.JsonNull
                            // An "error" value that is not an object is ignored, so no raw code or
                            // message is taken from it.
                            val error = root["error"]?.let { runCatching { it.jsonObject }.getOrNull() }
                            val errorCode = error?.get("code")?.jsonPrimitive?.contentOrNull
                            val errorMessage = error?.get("message")?.jsonPrimitive?.contentOrNull

                            val decodedResult = runCatching {
                                jsonParser.decodeFromString(
                                    PlatformApiEnvelope.serializer(PlatformPasswordResetResponse.serializer()),
                                    payload,
                                )
                            }
                            val decoded = decodedResult.getOrNull()

                            if (decoded == null) {
                                // ok is true and data is non-null, yet the typed decode failed.
                                // This is reported as SCHEMA_MISMATCH and carries the decoder's
                                // exception message, so it is not mistaken for a malformed body.
                                if (ok && hasData) {
                                    val resultCause = decodedResult.exceptionOrNull()
                                    val causeMessage = resultCause?.message ?: "Unable to deserialize response payload"
                                    PlatformApiResult.Failure(
                                        category = PlatformFailureCategory.INVALID_RESPONSE,
                                        statusCode = statusCode,
                                        errorCode = "SCHEMA_MISMATCH",
                                        message = "Backend response schema mismatch: $causeMessage",
                                    )
                                } else {
                                    PlatformApiResult.Failure(
                                        category = PlatformFailureCategory.INVALID_RESPONSE,
                                        statusCode = statusCode,
                                        errorCode = errorCode ?: "MALFORMED_PAYLOAD",
                                        message = errorMessage ?: "Backend returned malformed JSON.",
                                    )
                                }
                            } else if (!decoded.ok || decoded.data == null) {
                                // A code or message from the typed envelope takes precedence over
                                // the raw fields read above.
                                PlatformApiResult.Failure(
                                    category = PlatformFailureCategory.INVALID_RESPONSE,
                                    statusCode = statusCode,
                                    errorCode = decoded.error?.code ?: errorCode ?: "INVALID_ENVELOPE",
                                    message = decoded.error?.message ?: errorMessage ?: "Backend response envelope was unsuccessful or empty.",
                                )
                            } else {
                                PlatformApiResult.Success(
                                    data = decoded.data,
                                    statusCode = statusCode,
                                )
                            }
                        }
                    }
                }
            }.getOrElse {
                // Exceptions from the request or from building the result end here with the same
                // null as a Failure.
                return null
            }.let {
                when (it) {
                    is PlatformApiResult.Success -> it.data
                    else -> null
                }
            }
        }

        /**
         * This posts to the same path as the request call, with a different payload. True means
         * only that the status was 2xx; the body is never read.
         */
        suspend fun confirmPasswordReset(token: String, newPassword: String): Boolean {
            if (!urlValidation.isValid) return false
            return runCatching {
                val response = client.post("$baseUrl/api/v1/auth/password-reset") {
                    contentType(ContentType.Application.Json)
                    // The token is trimmed but the password is sent as given, so leading or
                    // trailing spaces remain part of it.
                    setBody(PasswordResetConfirmPayload(token = token.trim(), newPassword = newPassword))
                }
                response.status.isSuccess()
            }.getOrElse {
                false
            }
        }

        /**
         * Any non-Success result from fetchProfileResult yields null.
         */
        suspend fun fetchProfile(bearerToken: String): PlatformUserProfile? =
            when (val result = fetchProfileResult(bearerToken)) {
                is PlatformApiResult.Success -> result.data
                else -> null
            }
    }
