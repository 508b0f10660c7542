package tech.cyrinix.app.core.network

import io.ktor.client.HttpClient
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class CyriNixPlatformApiClient(
    private val client: HttpClient
) {
    private val jsonParser: Json = Json {
        // Extra fields from the backend do not fail decoding.
        ignoreUnknownKeys = true
    }

    // The backend counts as ready only when it reports status "ready"
    // and its database is both connected and migrated.
    suspend fun checkServerReadinessResult(): PlatformApiResult<PlatformHealthReadyResponse> {
        // A non-null result returns before any request is sent.
        ensureConfigured()?.let { return it }

        val httpResponse = try {
            client.request("$baseUrl/api/v1/health/ready") {
                method = HttpMethod.Get
            }
        } catch (error: Throwable) {
            return classifyThrowable(error)
        }

        return try {
            val status = httpResponse.status.value
            // If reading the body fails, the body becomes empty, so decoding fails and each branch
            // falls back to its default code.
            val body = runCatching { httpResponse.bodyAsText() }.getOrDefault("")

            val result = when (status) {
                // Any 401 is UNAUTHORIZED, whether or not the body decodes.
                401 -> {
                    val decoded = runCatching {
                        jsonParser.decodeFromString(
                            PlatformApiEnvelope.serializer(PlatformHealthReadyResponse.serializer()),
                            body
                        )
                    }.getOrNull()
                    PlatformApiResult.Failure(
                        category = PlatformFailureCategory.UNAUTHORIZED,
                        httpStatus = status,
                        code = decoded?.error?.code ?: "AUTHENTICATION_EXPIRED",
                        message = decoded?.error?.message ?: "Your session expired. Sign in again to continue."
                    )
                }

                in 200..299 -> {
                    // Parsing to a plain tree first returns MALFORMED_PAYLOAD for non-JSON bodies
                    // before the stricter typed decode is tried.
                    val rootObj = runCatching { jsonParser.parseToJsonElement(body).jsonObject }.getOrNull()
                        ?: return PlatformApiResult.Failure(
                            category = PlatformFailureCategory.INVALID_RESPONSE,
                            httpStatus = status,
                            code = "MALFORMED_PAYLOAD",
                            message = "Backend returned malformed JSON."
                        )

                    val okFlag = rootObj["ok"]?.jsonPrimitive?.booleanOrNull == true
                    val hasData = rootObj["data"] != null && rootObj["data"] !is JsonNull

                    // The error fields are read from the raw tree so the backend's code and
                    // message survive when the typed decode fails. A non-object "error" is treated
                    // as absent.
                    val errObj = rootObj["error"]?.let { runCatching { it.jsonObject }.getOrNull() }
                    val errCode = errObj?.get("code")?.jsonPrimitive?.contentOrNull
                    val errMsg = errObj?.get("message")?.jsonPrimitive?.contentOrNull

                    val decodeResult = runCatching {
                        jsonParser.decodeFromString(
                            PlatformApiEnvelope.serializer(PlatformHealthReadyResponse.serializer()),
                            body
                        )
                    }

                    val decoded = decodeResult.getOrNull()
                    if (decoded == null) {
                        // A payload that claims success and carries data but fails the typed
                        // decode is reported as SCHEMA_MISMATCH rather than malformed JSON. This
                        // keeps a changed response shape distinct from a garbage body.
                        if (okFlag && hasData) {
                            val exception = decodeResult.exceptionOrNull()
                            return PlatformApiResult.Failure(
                                category = PlatformFailureCategory.INVALID_RESPONSE,
                                httpStatus = status,
                                code = "SCHEMA_MISMATCH",
                                message = "Backend response schema mismatch: ${exception?.message ?: "Unable to deserialize response payload"}"
                            )
                        }

                        return PlatformApiResult.Failure(
                            category = PlatformFailureCategory.INVALID_RESPONSE,
                            httpStatus = status,
                            code = errCode ?: "MALFORMED_PAYLOAD",
                            message = errMsg ?: "Backend returned malformed JSON."
                        )
                    }

                    val data = decoded.data
                    // Error text is taken from the typed envelope first, then the raw tree, then a
                    // fixed default.
                    if (!decoded.ok || data == null) {
                        return PlatformApiResult.Failure(
                            category = PlatformFailureCategory.INVALID_RESPONSE,
                            httpStatus = status,
                            code = decoded.error?.code
                                ?: errCode
                                ?: "INVALID_ENVELOPE",
                            message = decoded.error?.message
                                ?: errMsg
                                ?: "Backend response envelope was unsuccessful or empty."
                        )
                    }

                    PlatformApiResult.Success(data = data, httpStatus = status)
                }

                else -> {
                    val decoded = runCatching {
                        jsonParser.decodeFromString(
                            PlatformApiEnvelope.serializer(PlatformHealthReadyResponse.serializer()),
                            body
                        )
                    }.getOrNull()
                    PlatformApiResult.Failure(
                        category = when {
                            // 429 is grouped with 5xx as a server error. Any other unexpected
                            // status, such as 404, becomes INVALID_RESPONSE. For 503 the default
                            // code is "HTTP_503".
                            status >= 500 || status == 429 -> PlatformFailureCategory.SERVER_ERROR
                            else -> PlatformFailureCategory.INVALID_RESPONSE
                        },
                        httpStatus = status,
                        code = decoded?.error?.code ?: "HTTP_$status",
                        message = decoded?.error?.message ?: "Backend returned HTTP $status."
                    )
                }
            }

            if (result is PlatformApiResult.Success) {
                val data = result.data
                // A well-formed 2xx is still turned into SERVICE_NOT_READY unless the status
                // matches "ready" in any letter case and the database is both connected and
                // migrated. A missing database object counts as not ready.
                val isReady = data.status.equals("ready", ignoreCase = true) &&
                    data.database?.connected == true &&
                    data.database?.migrated == true
                if (!isReady) {
                    return PlatformApiResult.Failure(
                        category = PlatformFailureCategory.SERVER_ERROR,
                        httpStatus = result.httpStatus,
                        code = "SERVICE_NOT_READY",
                        message = "Backend database reported not ready."
                    )
                }
                result
            } else {
                result
            }
        } catch (error: Throwable) {
            classifyThrowable(error)
        }
    }
}
