package tech.cyrinix.app.core.network

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Turns each outcome of a call into a PlatformApiResult; the shown method returns Success or
 * Failure for every path, including thrown errors, instead of letting them escape.
 */
class CyriNixPlatformApiClient(
    private val jsonParser: Json,
    private val client: HttpClient,
) {

    /**
     * Update the authenticated user's profile.
     */
    suspend fun updateProfileResult(
        bearerToken: String,
        name: String?,
        image: String?,
        email: String?,
    ): PlatformApiResult<PlatformUserProfile> {
        // A non-null result from ensureConfigured is returned as is, before the token check and
        // before any request is sent.
        ensureConfigured()?.let { return it }

        // A blank token fails here with a made-up 401, so no request goes out without credentials.
        if (bearerToken.isBlank()) {
            return PlatformApiResult.Failure(
                category = PlatformFailureCategory.UNAUTHORIZED,
                code = "MISSING_TOKEN",
                message = "Authentication token is missing.",
                httpStatus = 401,
            )
        }

        return try {
            val response = client.request {
                this.url("$baseUrl/api/v1/me")
                this.header(HttpHeaders.Authorization, "Bearer $bearerToken")
                contentType(ContentType.Application.Json)
                setBody(ProfileUpdatePayload(name, image, email))
                method = HttpMethod.Patch
            }

            val statusCode = response.status.value
            // If the body can't be read it becomes "", which later fails parsing:
            // MALFORMED_PAYLOAD on 2xx, or the HTTP_<status> defaults otherwise.
            val rawText = runCatching { response.bodyAsText() }.getOrDefault("")

            // First try the reply as a wrapped user ({ "user": ... }).
            val wrapped: PlatformApiResult<PlatformUserProfileWrapper> = when {
                // This must stay ahead of the general non-2xx branch, or a 401 would be reported
                // as INVALID_RESPONSE instead of UNAUTHORIZED.
                statusCode == 401 -> {
                    val envelope = runCatching {
                        jsonParser.decodeFromString(
                            PlatformApiEnvelope.serializer(PlatformUserProfileWrapper.serializer()),
                            rawText,
                        )
                    }.getOrNull()

                    PlatformApiResult.Failure(
                        category = PlatformFailureCategory.UNAUTHORIZED,
                        code = envelope?.error?.code ?: "AUTHENTICATION_EXPIRED",
                        message = envelope?.error?.message
                            ?: "Your session expired. Sign in again to continue.",
                        httpStatus = statusCode,
                    )
                }

                statusCode !in 200..299 -> {
                    val envelope = runCatching {
                        jsonParser.decodeFromString(
                            PlatformApiEnvelope.serializer(PlatformUserProfileWrapper.serializer()),
                            rawText,
                        )
                    }.getOrNull()
                    PlatformApiResult.Failure(
                        category = if (statusCode >= 500 || statusCode == 429) {
                            PlatformFailureCategory.SERVER_ERROR
                        } else {
                            PlatformFailureCategory.INVALID_RESPONSE
                        },
                        code = envelope?.error?.code ?: "HTTP_$statusCode",
                        message = envelope?.error?.message
                            ?: "Backend returned HTTP $statusCode.",
                        httpStatus = statusCode,
                    )
                }

                else -> {
                    val parsed = runCatching {
                        // The cast sits inside runCatching, so a top-level array or primitive such
                        // as "[]" or "42" is treated the same as unparsable text.
                        jsonParser.parseToJsonElement(rawText) as JsonObject
                    }.getOrNull()

                    if (parsed == null) {
                        // These positional arguments depend on Failure taking the status second,
                        // unlike the named calls around it.
                        PlatformApiResult.Failure(
                            PlatformFailureCategory.INVALID_RESPONSE,
                            statusCode,
                            "MALFORMED_PAYLOAD",
                            "Backend returned malformed JSON.",
                        )
                    } else {
                        // Read loosely from the raw tree so there is still an error code and
                        // message when the typed decode below fails.
                        val isOk = parsed["ok"]?.jsonPrimitive?.booleanOrNull == true
                        val dataElement = parsed["data"]
                        // A "data": null counts the same as a missing "data".
                        val hasData = dataElement != null && dataElement !is JsonNull
                        val errorObj = runCatching { parsed["error"] as? JsonObject }.getOrNull()
                        val errCode = errorObj?.get("code")?.jsonPrimitive?.contentOrNull
                        val errMsg = errorObj?.get("message")?.jsonPrimitive?.contentOrNull
                        val decoded = runCatching {
                            jsonParser.decodeFromString(
                                PlatformApiEnvelope.serializer(PlatformUserProfileWrapper.serializer()),
                                rawText,
                            )
                        }
                        val stdEnvelope = decoded.getOrNull()

                        // If the typed decode failed but the body claims ok with data, the shape
                        // is wrong, so the deserializer's own message is reported. Otherwise the
                        // loosely read error, if any, is used.
                        if (stdEnvelope == null) {
                            if (isOk && hasData) {
                                PlatformApiResult.Failure(
                                    category = PlatformFailureCategory.INVALID_RESPONSE,
                                    code = "SCHEMA_MISMATCH",
                                    message = "Backend response schema mismatch: " +
                                        (decoded.exceptionOrNull()?.message
                                            ?: "Unable to deserialize response payload"),
                                    httpStatus = statusCode,
                                )
                            } else {
                                PlatformApiResult.Failure(
                                    category = PlatformFailureCategory.INVALID_RESPONSE,
                                    code = errCode ?: "MALFORMED_PAYLOAD",
                                    message = errMsg ?: "Backend returned malformed JSON.",
                                    httpStatus = statusCode,
                                )
                            }
                        } else {
                            val data = stdEnvelope.data
                            // Success needs both ok == true and non-null data. An ok envelope
                            // without data still fails.
                            if (stdEnvelope.ok && data != null) {
                                PlatformApiResult.Success(
                                    data = data,
                                    httpStatus = statusCode,
                                )
                            } else {
                                PlatformApiResult.Failure(
                                    category = PlatformFailureCategory.INVALID_RESPONSE,
                                    code = stdEnvelope.error?.code ?: errCode ?: "INVALID_ENVELOPE",
                                    message = stdEnvelope.error?.message
                                        ?: errMsg
                                        ?: "Backend response envelope was unsuccessful or empty.",
                                    httpStatus = statusCode,
                                )
                            }
                        }
                    }
                }
            }

            // A failure from the wrapped read is final. Only a success whose user is null goes on
            // to the second read.
            when (wrapped) {
                is PlatformApiResult.Failure -> return wrapped
                is PlatformApiResult.Success -> {
                    val user = wrapped.data.user
                    if (user != null) {
                        return PlatformApiResult.Success(user, wrapped.httpStatus)
                    }
                }
            }

            // No wrapped user: read the reply again as a bare profile.
            val fallbackStatus = response.status.value
            // This reads the same response again, so the status is the one already checked above.
            val fallbackText = runCatching { response.bodyAsText() }.getOrDefault("")

            // This when is the last expression in the try, so its branch value is what the method
            // returns.
            when {
                fallbackStatus == 401 -> {
                    val envelope = runCatching {
                        jsonParser.decodeFromString(
                            PlatformApiEnvelope.serializer(PlatformUserProfile.serializer()),
                            fallbackText,
                        )
                    }.getOrNull()

                    PlatformApiResult.Failure(
                        category = PlatformFailureCategory.UNAUTHORIZED,
                        code = envelope?.error?.code ?: "AUTHENTICATION_EXPIRED",
                        message = envelope?.error?.message
                            ?: "Your session expired. Sign in again to continue.",
                        httpStatus = fallbackStatus,
                    )
                }

                fallbackStatus !in 200..299 -> {
                    val envelope = runCatching {
                        jsonParser.decodeFromString(
                            PlatformApiEnvelope.serializer(PlatformUserProfile.serializer()),
                            fallbackText,
                        )
                    }.getOrNull()
                    PlatformApiResult.Failure(
                        category = if (fallbackStatus >= 500 || fallbackStatus == 429) {
                            PlatformFailureCategory.SERVER_ERROR
                        } else {
                            PlatformFailureCategory.INVALID_RESPONSE
                        },
                        code = envelope?.error?.code ?: "HTTP_$fallbackStatus",
                        message = envelope?.error?.message
                            ?: "Backend returned HTTP $fallbackStatus.",
                        httpStatus = fallbackStatus,
                    )
                }

                else -> {
                    val parsed = runCatching {
                        // The same rule applies as in the first read: a non-object top level
                        // counts as malformed.
                        jsonParser.parseToJsonElement(fallbackText) as JsonObject
                    }.getOrNull()

                    if (parsed == null) {
                        PlatformApiResult.Failure(
                            PlatformFailureCategory.INVALID_RESPONSE,
                            fallbackStatus,
                            "MALFORMED_PAYLOAD",
                            "Backend returned malformed JSON.",
                        )
                    } else {
                        val isOk = parsed["ok"]?.jsonPrimitive?.booleanOrNull == true
                        val dataElement = parsed["data"]
                        val hasData = dataElement != null && dataElement !is JsonNull
                        val errorObj = runCatching { parsed["error"] as? JsonObject }.getOrNull()
                        val errCode = errorObj?.get("code")?.jsonPrimitive?.contentOrNull
                        val errMsg = errorObj?.get("message")?.jsonPrimitive?.contentOrNull
                        val decoded = runCatching {
                            jsonParser.decodeFromString(
                                PlatformApiEnvelope.serializer(PlatformUserProfile.serializer()),
                                fallbackText,
                            )
                        }
                        val stdEnvelope = decoded.getOrNull()

                        if (stdEnvelope == null) {
                            // A 2xx body that decodes neither as a wrapped user nor as a bare
                            // profile ends here as SCHEMA_MISMATCH.
                            if (isOk && hasData) {
                                PlatformApiResult.Failure(
                                    category = PlatformFailureCategory.INVALID_RESPONSE,
                                    code = "SCHEMA_MISMATCH",
                                    message = "Backend response schema mismatch: " +
                                        (decoded.exceptionOrNull()?.message
                                            ?: "Unable to deserialize response payload"),
                                    httpStatus = fallbackStatus,
                                )
                            } else {
                                PlatformApiResult.Failure(
                                    category = PlatformFailureCategory.INVALID_RESPONSE,
                                    code = errCode ?: "MALFORMED_PAYLOAD",
                                    message = errMsg ?: "Backend returned malformed JSON.",
                                    httpStatus = fallbackStatus,
                                )
                            }
                        } else {
                            val data = stdEnvelope.data
                            // A bare profile succeeds only when ok is true and data decoded to a
                            // non-null profile.
                            if (stdEnvelope.ok && data != null) {
                                PlatformApiResult.Success(
                                    data = data,
                                    httpStatus = fallbackStatus,
                                )
                            } else {
                                PlatformApiResult.Failure(
                                    category = PlatformFailureCategory.INVALID_RESPONSE,
                                    code = stdEnvelope.error?.code ?: errCode ?: "INVALID_ENVELOPE",
                                    message = stdEnvelope.error?.message
                                        ?: errMsg
                                        ?: "Backend response envelope was unsuccessful or empty.",
                                    httpStatus = fallbackStatus,
                                )
                            }
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            // Anything thrown in the try, including by the request itself or the JSON reads,
            // becomes a result through classifyThrowable instead of propagating.
            classifyThrowable(t)
        }
    }

}
