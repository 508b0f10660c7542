package tech.cyrinix.app.core.network

import android.content.Context
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.DEFAULT
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import tech.cyrinix.app.BuildConfig

@OptIn(ExperimentalSerializationApi::class)
class CyriNixPlatformApiClient(
    context: Context,
    baseUrlOverride: String? = null,
) {
    /**
     * Extra fields are ignored and absent nullable fields decode as null, so new backend fields do
     * not break decoding. Lenient mode also accepts non-strict JSON such as unquoted strings.
     */
    private val jsonParser = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        isLenient = true
    }

    private val client = HttpClient(Android) {
        defaultRequest {
            header(HttpHeaders.Accept, "application/json")
            header(HttpHeaders.ContentType, "application/json")
        }
        install(ContentNegotiation) { json(jsonParser) }
        // Logging runs only in debug builds, and Authorization and Set-Cookie values are masked in
        // the log.
        install(Logging) {
            logger = Logger.DEFAULT
            level = if (BuildConfig.DEBUG) LogLevel.INFO else LogLevel.NONE
            sanitizeHeader { it.equals(HttpHeaders.Authorization, ignoreCase = true) || it.equals("Set-Cookie", ignoreCase = true) }
        }
        // Non-2xx responses must not throw here, because the status branches below read the error
        // envelope from their bodies.
        expectSuccess = false
    }

    suspend fun fetchDevicesResult(bearerToken: String): PlatformApiResult<out List<PlatformDeviceItem>> {
        // A non-null result from ensureConfigured is returned as it is, before the token check and
        // before any request.
        ensureConfigured()?.let { return it }
        // A blank token is reported as a 401 without contacting the backend.
        if (bearerToken.isBlank()) {
            return PlatformApiResult.Failure(PlatformFailureCategory.UNAUTHORIZED, 401, "MISSING_TOKEN", "Authentication required.")
        }
        return try {
            val response = client.get("$baseUrl/api/v1/me/devices") {
                header(HttpHeaders.Authorization, "Bearer $bearerToken")
            }
            val status = response.status.value
            // An unreadable body is treated as empty.
            val body = runCatching { response.bodyAsText() }.getOrDefault("")
            val envelopeSerializer = PlatformApiEnvelope.serializer(PlatformDevicesListResponse.serializer())

            val result: PlatformApiResult<PlatformDevicesListResponse> = when {
                status == 401 -> {
                    // The body is decoded only to borrow the server's error code and message. An
                    // empty or unparseable body falls back to the default text.
                    val fallback = runCatching { jsonParser.decodeFromString(envelopeSerializer, body) }.getOrNull()
                    PlatformApiResult.Failure(
                        PlatformFailureCategory.UNAUTHORIZED,
                        status,
                        fallback?.error?.code ?: "AUTHENTICATION_EXPIRED",
                        fallback?.error?.message ?: "Your session expired. Sign in again to continue.",
                    )
                }
                status in 200..299 -> {
                    // A 2xx body that is not a JSON object, including an empty body, is reported
                    // as MALFORMED_PAYLOAD.
                    val root = runCatching { jsonParser.parseToJsonElement(body).jsonObject }.getOrNull()
                    if (root == null) {
                        PlatformApiResult.Failure(
                            PlatformFailureCategory.INVALID_RESPONSE,
                            status,
                            "MALFORMED_PAYLOAD",
                            "Backend returned malformed JSON.",
                        )
                    } else {
                        // Raw fields are read first so a payload that fails the typed decode
                        // can still report its own error code and message.
                        val ok = root["ok"]?.jsonPrimitive?.booleanOrNull == true
                        val dataElement = root["data"]
                        val hasData = dataElement != null && dataElement !is JsonNull
                        val errorObject = root["error"]?.let { runCatching { it.jsonObject }.getOrNull() }
                        val rawCode = errorObject?.get("code")?.jsonPrimitive?.contentOrNull
                        val rawMessage = errorObject?.get("message")?.jsonPrimitive?.contentOrNull

                        val decoded = runCatching { jsonParser.decodeFromString(envelopeSerializer, body) }
                        val envelope = decoded.getOrNull()
                        if (envelope == null) {
                            // When ok is true and data is present, a failed typed decode means the
                            // data does not match PlatformDevicesListResponse, so the decoder's
                            // message is shown. Otherwise the raw error fields are used if
                            // present.
                            if (ok && hasData) {
                                val cause = decoded.exceptionOrNull()?.message ?: "Unable to deserialize response payload"
                                PlatformApiResult.Failure(
                                    PlatformFailureCategory.INVALID_RESPONSE,
                                    status,
                                    "SCHEMA_MISMATCH",
                                    "Backend response schema mismatch: $cause",
                                )
                            } else {
                                PlatformApiResult.Failure(
                                    PlatformFailureCategory.INVALID_RESPONSE,
                                    status,
                                    rawCode ?: "MALFORMED_PAYLOAD",
                                    rawMessage ?: "Backend returned malformed JSON.",
                                )
                            }
                        } else {
                            val data = envelope.data
                            // ok=true alone is not success, because a null data field also gives a
                            // failure. The error code comes from the typed error first, then the
                            // raw one, then a fixed default.
                            if (envelope.ok && data != null) {
                                PlatformApiResult.Success(data, status)
                            } else {
                                PlatformApiResult.Failure(
                                    PlatformFailureCategory.INVALID_RESPONSE,
                                    status,
                                    envelope.error?.code ?: rawCode ?: "INVALID_ENVELOPE",
                                    envelope.error?.message ?: rawMessage ?: "Backend response envelope was unsuccessful or empty.",
                                )
                            }
                        }
                    }
                }
                else -> {
                    val fallback = runCatching { jsonParser.decodeFromString(envelopeSerializer, body) }.getOrNull()
                    // 4xx statuses other than 429 count as INVALID_RESPONSE, while 429 and 5xx
                    // count as SERVER_ERROR. 1xx and 3xx statuses also land here as
                    // INVALID_RESPONSE. For example, 404 gives INVALID_RESPONSE and 429 or 503
                    // give SERVER_ERROR.
                    val category = if (status < 500 && status != 429) {
                        PlatformFailureCategory.INVALID_RESPONSE
                    } else {
                        PlatformFailureCategory.SERVER_ERROR
                    }
                    PlatformApiResult.Failure(
                        category,
                        status,
                        fallback?.error?.code ?: "HTTP_$status",
                        fallback?.error?.message ?: "Backend returned HTTP $status.",
                    )
                }
            }

            when (result) {
                is PlatformApiResult.Failure -> result
                // Older backends return the list under "items" instead of "devices".
                is PlatformApiResult.Success -> PlatformApiResult.Success(
                    result.data.devices.ifEmpty { result.data.items },
                    result.httpStatus,
                )
            }
        } catch (throwable: Throwable) {
            // Exceptions thrown during the call, such as connection failures, are passed to
            // classifyThrowable instead of propagating.
            classifyThrowable(throwable)
        }
    }

    companion object
}
