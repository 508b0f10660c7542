package tech.cyrinix.app.core.network

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class CyriNixPlatformApiClient(
    private val client: HttpClient,
    val baseUrl: String,
) {
    /**
     * Unknown keys and lenient syntax do not fail decoding. With explicitNulls off, absent
     * nullable fields decode as null.
     */
    private val jsonParser = Json { 
        ignoreUnknownKeys = true 
        isLenient = true
        explicitNulls = false
    }

    // Registers the device, maps the HTTP status and the JSON envelope into a
    // PlatformApiResult and classifies any thrown error as a failure.
    suspend fun registerDeviceResult(
        bearerToken: String,
        device: SyncDeviceMetadataPayload,
    ): PlatformApiResult<PlatformDeviceItem> {
        // A non-null configuration result is returned as is, before the token is checked.
        ensureConfigured()?.let { return it }
        // A blank token returns a synthesized 401 without any network call.
        if (bearerToken.isBlank()) {
            return PlatformApiResult.Failure(
                category = PlatformFailureCategory.UNAUTHORIZED,
                code = "MISSING_TOKEN",
                message = "Authentication required to register device.",
                httpStatus = 401,
            )
        }

        return try {
            val response: HttpResponse = client.post("${baseUrl}/api/v1/me/devices") {
                header(HttpHeaders.Authorization, "Bearer $bearerToken")
                contentType(ContentType.Application.Json)
                setBody(device)
            }
            
            val status = response.status.value
            // A body that cannot be read becomes "". On 2xx it then fails parsing as
            // MALFORMED_PAYLOAD, and on other statuses it falls back to the default code and
            // message.
            val bodyText = runCatching { response.bodyAsText() }.getOrDefault("")
            
            when (status) {
                in 200..299 -> {
                    val rawJson = runCatching { jsonParser.parseToJsonElement(bodyText).jsonObject }.getOrNull()
                    if (rawJson == null) {
                        return PlatformApiResult.Failure(
                            category = PlatformFailureCategory.INVALID_RESPONSE,
                            code = "MALFORMED_PAYLOAD",
                            message = "Backend returned malformed JSON.",
                            httpStatus = status,
                        )
                    }

                    // The envelope is read loosely here, before the typed decode, so that a failed
                    // decode can still be told apart from an error envelope. For example,
                    // {"ok":true,"data":{"device":42}} gives a schema mismatch, while
                    // {"ok":false,"error":{"code":"X"}} keeps code X.
                    val okFlag = rawJson["ok"]?.jsonPrimitive?.booleanOrNull == true
                    val hasData = rawJson["data"] != null && rawJson["data"] !is kotlinx.serialization.json.JsonNull
                    val errorObj = rawJson["error"]?.let { runCatching { it.jsonObject }.getOrNull() }
                    val errorCode = errorObj?.get("code")?.jsonPrimitive?.contentOrNull
                    val errorMsg = errorObj?.get("message")?.jsonPrimitive?.contentOrNull

                    val decoder = runCatching {
                        val serializer = PlatformApiEnvelope.serializer(PlatformDeviceWrapper.serializer())
                        jsonParser.decodeFromString(serializer, bodyText)
                    }
                    val decoded = decoder.getOrNull()

                    if (decoded == null) {
                        // A successful envelope that carries data but will not decode means the
                        // payload shape changed. Anything else reports the raw error code and
                        // message when there are any.
                        return if (okFlag && hasData) {
                            val error = decoder.exceptionOrNull()
                            PlatformApiResult.Failure(
                                category = PlatformFailureCategory.INVALID_RESPONSE,
                                code = "SCHEMA_MISMATCH",
                                message = "Backend response schema mismatch: ${error?.message ?: "Unable to deserialize response payload"}",
                                httpStatus = status,
                            )
                        } else {
                            PlatformApiResult.Failure(
                                category = PlatformFailureCategory.INVALID_RESPONSE,
                                code = errorCode ?: "MALFORMED_PAYLOAD",
                                message = errorMsg ?: "Backend returned malformed JSON.",
                                httpStatus = status,
                            )
                        }
                    }

                    val wrapper = decoded.data
                    // Code and message come first from the typed error, then the raw error, then a
                    // fixed default.
                    if (!decoded.ok || wrapper == null) {
                        return PlatformApiResult.Failure(
                            category = PlatformFailureCategory.INVALID_RESPONSE,
                            code = decoded.error?.code ?: errorCode ?: "INVALID_ENVELOPE",
                            message = decoded.error?.message ?: errorMsg ?: "Backend response envelope was unsuccessful or empty.",
                            httpStatus = status,
                        )
                    }
                    // A missing device in an otherwise successful envelope is not a failure. The
                    // item is rebuilt from the submitted metadata so callers always receive a
                    // device.
                    val normalizedDevice = wrapper.device ?: PlatformDeviceItem(
                        deviceId = device.deviceId,
                        deviceName = device.deviceName,
                        platform = device.platform,
                        appVersion = device.appVersion,
                        osVersion = device.osVersion
                    )
                    PlatformApiResult.Success(normalizedDevice, status)
                }
                401 -> {
                    val error = runCatching { 
                        jsonParser.decodeFromString<PlatformApiEnvelope<PlatformDeviceWrapper>>(
                            PlatformApiEnvelope.serializer(PlatformDeviceWrapper.serializer()),
                            bodyText
                        )
                    }.getOrNull()
                    PlatformApiResult.Failure(
                        category = PlatformFailureCategory.UNAUTHORIZED,
                        code = error?.error?.code ?: "AUTHENTICATION_EXPIRED",
                        message = error?.error?.message ?: "Your session expired. Sign in again to continue.",
                        httpStatus = status,
                    )
                }
                else -> {
                    val error = runCatching { 
                        jsonParser.decodeFromString<PlatformApiEnvelope<PlatformDeviceWrapper>>(
                            PlatformApiEnvelope.serializer(PlatformDeviceWrapper.serializer()),
                            bodyText
                        )
                    }.getOrNull()
                    val category = when {
                        // 429 is grouped with 5xx as a server-side failure. Other non-2xx
                        // statuses, 3xx included, count as an invalid response.
                        status >= 500 || status == 429 -> PlatformFailureCategory.SERVER_ERROR
                        else -> PlatformFailureCategory.INVALID_RESPONSE
                    }
                    PlatformApiResult.Failure(
                        category = category,
                        code = error?.error?.code ?: "HTTP_$status",
                        message = error?.error?.message ?: "Backend returned HTTP $status.",
                        httpStatus = status,
                    )
                }
            }
        } catch (throwable: Throwable) {
            // Any error from sending, reading or decoding ends up classified here, not thrown.
            classifyThrowable(throwable)
        }
    }

}
