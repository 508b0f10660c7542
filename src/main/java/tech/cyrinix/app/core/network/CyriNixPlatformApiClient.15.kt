package tech.cyrinix.app.core.network

import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.parameter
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
    private val client: HttpClient,
) {
    /**
     * Revokes the signed-in user's sessions for [scope], limited to [sessionId] when one is given,
     * and maps the HTTP response or any thrown failure onto a [PlatformApiResult].
     */
    suspend fun revokeSessionsResult(
        bearerToken: String,
        sessionId: String?,
        scope: String
    ): PlatformApiResult<PlatformSessionRevokeResponse> = runCatching {
        ensureConfigured()?.let { return it }
        // A blank token fails with a local 401 and no request is sent.
        if (bearerToken.isBlank()) {
            return PlatformApiResult.Failure(
                category = PlatformFailureCategory.UNAUTHORIZED,
                httpStatus = 401,
                errorCode = "MISSING_TOKEN",
                userMessage = "Authentication required."
            )
        }

        val response = client.delete("${getBaseUrl()}/api/v1/me/sessions") {
            header(HttpHeaders.Authorization, "Bearer $bearerToken")
            parameter("scope", scope)
            // A null or blank sessionId is left off the query, so only scope limits the
            // revocation.
            sessionId?.takeIf { it.isNotBlank() }?.let { parameter("sessionId", it) }
        }
        // An unreadable body is treated as empty.
        val body = runCatching { response.bodyAsText() }.getOrDefault("")
        // 401 is checked before the general non-2xx branch. Without it, expired auth would fall
        // into INVALID_RESPONSE instead of UNAUTHORIZED.
        if (response.status.value == 401) {
            val error = runCatching {
                jsonParser.decodeFromString(
                    PlatformApiEnvelope.serializer(PlatformSessionRevokeResponse.serializer()),
                    body,
                )
            }.getOrNull()?.error

            return PlatformApiResult.Failure(
                category = PlatformFailureCategory.UNAUTHORIZED,
                httpStatus = response.status.value,
                errorCode = error?.code ?: "AUTHENTICATION_EXPIRED",
                userMessage = error?.message ?: "Your session expired. Sign in again to continue."
            )
        }

        if (response.status.value !in 200..299) {
            val error = runCatching {
                jsonParser.decodeFromString(
                    PlatformApiEnvelope.serializer(PlatformSessionRevokeResponse.serializer()),
                    body,
                )
            }.getOrNull()?.error
            val category = when {
                // Rate limiting (429) and 5xx count as server errors. Every other non-2xx status,
                // such as 404, counts as an invalid response.
                response.status.value == 429 || response.status.value >= 500 -> PlatformFailureCategory.SERVER_ERROR
                else -> PlatformFailureCategory.INVALID_RESPONSE
            }
            return PlatformApiResult.Failure(
                category = category,
                httpStatus = response.status.value,
                errorCode = error?.code ?: "HTTP_${response.status.value}",
                userMessage = error?.message ?: "Backend returned HTTP ${response.status.value}."
            )
        }

        // A body that is not a JSON object fails here, including the empty string used when the
        // body could not be read.
        val rawRoot = runCatching { jsonParser.parseToJsonElement(body).jsonObject }.getOrElse {
            return PlatformApiResult.Failure(
                category = PlatformFailureCategory.INVALID_RESPONSE,
                httpStatus = response.status.value,
                errorCode = "MALFORMED_PAYLOAD",
                userMessage = "Backend returned malformed JSON."
            )
        }

        // The raw tree is read before the typed decode so the server's error code and message are
        // still available when the typed decode fails.
        val okParsed = rawRoot["ok"]?.jsonPrimitive?.booleanOrNull == true
        val hasData = rawRoot["data"] != null && rawRoot["data"] !is JsonNull
        val rawError = rawRoot["error"]?.let { element -> runCatching { element.jsonObject }.getOrNull() }
        val rawCode = rawError?.get("code")?.jsonPrimitive?.contentOrNull
        val rawMessage = rawError?.get("message")?.jsonPrimitive?.contentOrNull
        val payload = runCatching {
            jsonParser.decodeFromString(
                PlatformApiEnvelope.serializer(PlatformSessionRevokeResponse.serializer()),
                body,
            )
        }.getOrNull()

        if (payload == null) {
            // A successful envelope whose data will not decode is reported as SCHEMA_MISMATCH. The
            // decode is repeated only to put the serializer's exception message into the user
            // message.
            if (okParsed && hasData) {
                return PlatformApiResult.Failure(
                    category = PlatformFailureCategory.INVALID_RESPONSE,
                    httpStatus = response.status.value,
                    errorCode = "SCHEMA_MISMATCH",
                    userMessage = "Backend response schema mismatch: ${runCatching {
                        jsonParser.decodeFromString(
                            PlatformApiEnvelope.serializer(PlatformSessionRevokeResponse.serializer()),
                            body
                        )
                    }.exceptionOrNull()?.message ?: "Unable to deserialize response payload"}"
                )
            }
            // Otherwise the envelope itself is unusable. Any raw error code and message are kept,
            // with MALFORMED_PAYLOAD as the fallback.
            return PlatformApiResult.Failure(
                category = PlatformFailureCategory.INVALID_RESPONSE,
                httpStatus = response.status.value,
                errorCode = rawCode ?: "MALFORMED_PAYLOAD",
                userMessage = rawMessage ?: "Backend returned malformed JSON."
            )
        }

        // The error code falls back from the typed error to the raw error, then to
        // INVALID_ENVELOPE.
        if (!payload.ok || payload.data == null) {
            return PlatformApiResult.Failure(
                category = PlatformFailureCategory.INVALID_RESPONSE,
                httpStatus = response.status.value,
                errorCode = payload.error?.code ?: rawCode ?: "INVALID_ENVELOPE",
                userMessage = payload.error?.message
                    ?: rawMessage
                    ?: "Backend response envelope was unsuccessful or empty."
            )
        }

        PlatformApiResult.Success(
            data = payload.data,
            httpStatus = response.status.value
        )
    }.getOrElse { throwable ->
        classifyThrowable(throwable)
    }

}
