package tech.cyrinix.app.core.network

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class CyriNixPlatformApiClient(
    private val jsonParser: Json,
    private val client: HttpClient
) {

    // Fetches the signed-in user's sessions and maps the HTTP outcome to a result.
    suspend fun fetchSessionsResult(bearerToken: String): PlatformApiResult<List<PlatformSessionItem>> {
        ensureConfigured()?.let { return it }
        // A blank token returns a local 401 without any network call.
        if (bearerToken.isBlank()) {
            return PlatformApiResult.Failure(
                category = PlatformFailureCategory.UNAUTHORIZED,
                httpStatus = 401,
                errorCode = "MISSING_TOKEN",
                message = "Authentication required."
            )
        }

        val responseResult = runCatching {
            client.get("${getBaseUrl()}/api/v1/me/sessions") {
                header(HttpHeaders.Authorization, "Bearer $bearerToken")
            }.let { it to it.status.value }
        }
        // Request exceptions are classified here and never reach the status handling.
        val (response, statusCode) = responseResult.getOrElse { return classifyThrowable(it) }
        // An unreadable body becomes an empty string, so envelope decoding fails and the fixed
        // fallback codes and messages apply.
        val bodyString = runCatching { response.bodyAsText() }.getOrDefault("")
        return runCatching<PlatformApiResult<List<PlatformSessionItem>>> {
            when {
                // 401 is matched before the general non-2xx branch so it maps to UNAUTHORIZED
                // rather than INVALID_RESPONSE.
                statusCode == 401 -> {
                    val envelope = runCatching { 
                        jsonParser.decodeFromString(
                            PlatformApiEnvelope.serializer(PlatformSessionsListResponse.serializer()),
                            bodyString
                        )
                    }.getOrNull()
                    
                    PlatformApiResult.Failure(
                        category = PlatformFailureCategory.UNAUTHORIZED,
                        httpStatus = statusCode,
                        errorCode = envelope?.error?.code ?: "AUTHENTICATION_EXPIRED",
                        message = envelope?.error?.message ?: "Your session expired. Sign in again to continue."
                    )
                }
                statusCode !in 200..299 -> {
                    val envelope = runCatching { 
                        jsonParser.decodeFromString(
                            PlatformApiEnvelope.serializer(PlatformSessionsListResponse.serializer()),
                            bodyString
                        )
                    }.getOrNull()
                    
                    PlatformApiResult.Failure(
                        category = if (statusCode >= 500 || statusCode == 429) {
                            PlatformFailureCategory.SERVER_ERROR
                        } else {
                            PlatformFailureCategory.INVALID_RESPONSE
                        },
                        httpStatus = statusCode,
                        errorCode = envelope?.error?.code ?: "HTTP_$statusCode",
                        message = envelope?.error?.message ?: "Backend returned HTTP $statusCode."
                    )
                }
                else -> {
                    val root = runCatching { 
                        jsonParser.parseToJsonElement(bodyString).jsonObject 
                    }.getOrNull()
                    if (root == null) {
                        PlatformApiResult.Failure(
                            category = PlatformFailureCategory.INVALID_RESPONSE,
                            httpStatus = statusCode,
                            errorCode = "MALFORMED_PAYLOAD",
                            message = "Backend returned malformed JSON."
                        )
                    } else {
                        // A missing or null "ok" counts as false.
                        val okField = root["ok"]?.jsonPrimitive?.booleanOrNull == true
                        val dataField = root["data"]
                        // An explicit JSON null under "data" counts as absent, the same as a
                        // missing key.
                        val hasData = dataField != null && dataField !is JsonNull

                        // A non-object "error" value becomes null instead of throwing, so the
                        // fallback code and message below come only from a well-formed error
                        // object.
                        val errorObject = root["error"]?.let { runCatching { it.jsonObject }.getOrNull() }
                        val errorCode = errorObject?.get("code")?.jsonPrimitive?.contentOrNull
                        val errorMessage = errorObject?.get("message")?.jsonPrimitive?.contentOrNull

                        val envelopeResult = runCatching { 
                            jsonParser.decodeFromString(
                                PlatformApiEnvelope.serializer(PlatformSessionsListResponse.serializer()),
                                bodyString
                            )
                        }
                        val envelope = envelopeResult.getOrNull()
                        val data = envelope?.data

                        if (envelope == null) {
                            // A body that decodes as raw JSON and claims ok with data, but still
                            // fails typed decoding, reports SCHEMA_MISMATCH with the decoder's
                            // message rather than the generic malformed-payload error.
                            if (okField && hasData) {
                                PlatformApiResult.Failure(
                                    category = PlatformFailureCategory.INVALID_RESPONSE,
                                    httpStatus = statusCode,
                                    errorCode = "SCHEMA_MISMATCH",
                                    message = "Backend response schema mismatch: ${envelopeResult.exceptionOrNull()?.message ?: "Unable to deserialize response payload"}"
                                )
                            } else {
                                PlatformApiResult.Failure(
                                    category = PlatformFailureCategory.INVALID_RESPONSE,
                                    httpStatus = statusCode,
                                    errorCode = errorCode ?: "MALFORMED_PAYLOAD",
                                    message = errorMessage ?: "Backend returned malformed JSON."
                                )
                            }
                        } else if (envelope.ok && data != null) {
                            // Older backends return the list under "items" instead of "sessions".
                            val sessionsList = data.sessions.ifEmpty { data.items }
                            // Any 2xx status, not just 200, is passed through with the list.
                            PlatformApiResult.Success(sessionsList, statusCode)
                        } else {
                            // The typed envelope's error wins, then the raw JSON error, then a
                            // fixed code.
                            PlatformApiResult.Failure(
                                category = PlatformFailureCategory.INVALID_RESPONSE,
                                httpStatus = statusCode,
                                errorCode = envelope.error?.code ?: errorCode ?: "INVALID_ENVELOPE",
                                message = envelope.error?.message ?: errorMessage
                                    ?: "Backend response envelope was unsuccessful or empty."
                            )
                        }
                    }
                }
            }

        }.getOrElse {
            // Anything thrown while mapping the response is classified the same way as request
            // failures.
            classifyThrowable(it)
        }
    }

}
