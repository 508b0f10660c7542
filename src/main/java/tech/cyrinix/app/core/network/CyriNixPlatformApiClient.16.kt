package tech.cyrinix.app.core.network

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class CyriNixPlatformApiClient(
    private val jsonParser: Json,
    private val client: HttpClient,
) {
    // Checks configuration and the token, calls the server, and maps the response status and body
    // onto a PlatformApiResult.
    suspend fun fetchPreferencesResult(bearerToken: String): PlatformApiResult<SyncUserPreferencesPayload> {
        // A configuration failure takes priority over a missing token.
        ensureConfigured()?.let { return it }
        // A blank token returns a 401 failure without any network call.
        if (bearerToken.isBlank()) {
            return PlatformApiResult.Failure(
                category = PlatformFailureCategory.UNAUTHORIZED,
                httpStatus = 401,
                code = "MISSING_TOKEN",
                message = "Authentication required.",
            )
        }

        // Maps a status code and raw body onto a result, reading the body as an envelope around `serializer`.
        fun <T> toResult(status: Int, rawBody: String, serializer: KSerializer<T>): PlatformApiResult<T> = when {
            // 401 must be checked before the general non-2xx branch, or it would be reported as
            // INVALID_RESPONSE instead of UNAUTHORIZED.
            status == 401 -> {
                val parsed = runCatching {
                    jsonParser.decodeFromString(PlatformApiEnvelope.serializer(serializer), rawBody)
                }.getOrNull()
                PlatformApiResult.Failure(
                    category = PlatformFailureCategory.UNAUTHORIZED,
                    httpStatus = status,
                    code = parsed?.error?.code ?: "AUTHENTICATION_EXPIRED",
                    message = parsed?.error?.message ?: "Your session expired. Sign in again to continue.",
                )
            }

            status !in 200..299 -> {
                val envelope = runCatching {
                    jsonParser.decodeFromString(PlatformApiEnvelope.serializer(serializer), rawBody)
                }.getOrNull()
                PlatformApiResult.Failure(
                    category = if (status >= 500 || status == 429) {
                        PlatformFailureCategory.SERVER_ERROR
                    } else {
                        PlatformFailureCategory.INVALID_RESPONSE
                    },
                    httpStatus = status,
                    code = envelope?.error?.code ?: "HTTP_$status",
                    message = envelope?.error?.message ?: "Backend returned HTTP $status.",
                )
            }

            else -> {
                val jsonObject = runCatching { jsonParser.parseToJsonElement(rawBody).jsonObject }.getOrNull()
                if (jsonObject != null) {
                    // jsonPrimitive throws when "ok" is an object or array. That throw is outside
                    // runCatching, so it reaches the outer catch and classifyThrowable.
                    val okStatus = jsonObject["ok"]?.jsonPrimitive?.booleanOrNull == true
                    val dataObj = jsonObject["data"]
                    // An explicit JSON null for "data" counts as no data, the same as a missing
                    // key.
                    val hasData = dataObj != null && dataObj !is JsonNull

                    // An "error" that is not a JSON object is ignored instead of failing the
                    // parse.
                    val errObj = jsonObject["error"]?.let { runCatching { it.jsonObject }.getOrNull() }
                    // The same applies here: a "code" or "message" that is an object or array
                    // throws up to the outer catch.
                    val errorCodeStr = errObj?.get("code")?.jsonPrimitive?.contentOrNull
                    val errorMsgStr = errObj?.get("message")?.jsonPrimitive?.contentOrNull

                    val deserialized = runCatching {
                        jsonParser.decodeFromString(PlatformApiEnvelope.serializer(serializer), rawBody)
                    }

                    val envelope = deserialized.getOrNull()
                    if (envelope == null) {
                        // The server claimed success and sent data that does not fit `serializer`.
                        // This is reported as SCHEMA_MISMATCH with the decoder's message, not as
                        // malformed JSON.
                        if (okStatus && hasData) {
                            val deserError = deserialized.exceptionOrNull()?.message ?: "Unable to deserialize response payload"
                            PlatformApiResult.Failure(
                                category = PlatformFailureCategory.INVALID_RESPONSE,
                                httpStatus = status,
                                code = "SCHEMA_MISMATCH",
                                message = "Backend response schema mismatch: $deserError",
                            )
                        } else {
                            PlatformApiResult.Failure(
                                category = PlatformFailureCategory.INVALID_RESPONSE,
                                httpStatus = status,
                                code = errorCodeStr ?: "MALFORMED_PAYLOAD",
                                message = errorMsgStr ?: "Backend returned malformed JSON.",
                            )
                        }
                    } else {
                        val data = envelope.data
                        // An envelope with ok=true but no data is still a failure.
                        if (envelope.ok && data != null) {
                            PlatformApiResult.Success(data = data, httpStatus = status)
                        } else {
                            PlatformApiResult.Failure(
                                category = PlatformFailureCategory.INVALID_RESPONSE,
                                httpStatus = status,
                                code = envelope.error?.code ?: errorCodeStr ?: "INVALID_ENVELOPE",
                                message = envelope.error?.message ?: errorMsgStr ?: "Backend response envelope was unsuccessful or empty.",
                            )
                        }
                    }
                } else {
                    PlatformApiResult.Failure(
                        category = PlatformFailureCategory.INVALID_RESPONSE,
                        httpStatus = status,
                        code = "MALFORMED_PAYLOAD",
                        message = "Backend returned malformed JSON.",
                    )
                }
            }
        }

        return try {
            val response: HttpResponse = client.get("$baseUrl/api/v1/me/preferences") {
                header(HttpHeaders.Authorization, "Bearer $bearerToken")
            }
            val status = response.status.value
            // If the body cannot be read it becomes "". A 2xx response with that body then fails
            // as MALFORMED_PAYLOAD.
            val rawBody = runCatching { response.bodyAsText() }.getOrDefault("")
            when (val wrapped = toResult(status, rawBody, PlatformPreferencesWrapper.serializer())) {
                is PlatformApiResult.Failure -> wrapped
                is PlatformApiResult.Success -> {
                    val preferences = wrapped.data.preferences
                    if (preferences != null) {
                        PlatformApiResult.Success(preferences, wrapped.httpStatus)
                    } else {
                        // No wrapped preferences: read the body again as a bare preferences payload.
                        val fallbackStatus = response.status.value
                        val fallbackBody = runCatching { response.bodyAsText() }.getOrDefault("")
                        // The fallback uses the same response's status and body, decoded directly
                        // as preferences.
                        toResult(fallbackStatus, fallbackBody, SyncUserPreferencesPayload.serializer())
                    }
                }
            }
        } catch (t: Throwable) {
            classifyThrowable(t)
        }
    }
}
