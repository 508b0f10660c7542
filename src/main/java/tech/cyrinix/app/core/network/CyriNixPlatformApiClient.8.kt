package tech.cyrinix.app.core.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class CyriNixPlatformApiClient(
    private val config: BackendApiConfig,
    engine: HttpClientEngine? = null
) {
    /**
     * The base URL is checked once, when the client is constructed.
     */
    private val urlValidation: BackendUrlValidationResult = validateAndNormalizeUrl(config.baseUrl)
    /**
     * Unknown keys are ignored, so extra backend fields do not break decoding. With explicitNulls
     * off, null properties are left out when encoding.
     */
    private val jsonParser: Json = Json {
        ignoreUnknownKeys = true
        isLenient = false
        explicitNulls = false
        encodeDefaults = true
    }
    /**
     * Without an explicit engine, Ktor uses the default engine found on the classpath.
     */
    private val client: HttpClient = if (engine != null) {
        HttpClient(engine) { installKtorClient() }
    } else {
        HttpClient { installKtorClient() }
    }

    private fun io.ktor.client.HttpClientConfig<*>.installKtorClient() {
        install(ContentNegotiation) {
            json(jsonParser)
        }

        install(HttpTimeout) {
            requestTimeoutMillis = config.requestTimeoutMillis
            // The single configured value applies to the whole request, the connect phase and
            // socket inactivity alike.
            connectTimeoutMillis = config.requestTimeoutMillis
            socketTimeoutMillis = config.requestTimeoutMillis
        }
    }

    suspend fun synchronizeStateResult(
        bearerToken: String,
        payload: CloudSyncRequestPayload? = null
    ): PlatformApiResult<CloudSyncStateResponse> {
        // A non-null result from ensureConfigured ends the call before any network work.
        ensureConfigured()?.let { return it }
        // A blank token is rejected locally with a 401-shaped failure, and no request is sent.
        if (bearerToken.isBlank()) {
            return PlatformApiResult.Failure(
                category = PlatformFailureCategory.UNAUTHORIZED,
                statusCode = 401,
                code = "MISSING_TOKEN",
                message = "Authentication required for cloud sync."
            )
        }
        return try {
            val response = client.put("${baseUrl}/api/v1/me/sync") {
                header(HttpHeaders.Authorization, "Bearer $bearerToken")
                contentType(ContentType.Application.Json)
                setBody(payload)
            }
            val statusCode = response.status.value
            // A body that cannot be read becomes "", which then fails to parse and is reported as
            // MALFORMED_PAYLOAD.
            val raw = runCatching { response.bodyAsText() }.getOrDefault("")
            when (statusCode) {
                in 200..299 -> {
                    val root = runCatching { jsonParser.parseToJsonElement(raw).jsonObject }.getOrNull()
                    if (root == null) {
                        return PlatformApiResult.Failure(
                            category = PlatformFailureCategory.INVALID_RESPONSE,
                            statusCode = statusCode,
                            code = "MALFORMED_PAYLOAD",
                            message = "Backend returned malformed JSON."
                        )
                    }
                    // Raw fields are read first so a failed typed decode can still report the backend's error.
                    val hasOk = root["ok"]?.jsonPrimitive?.booleanOrNull == true
                    // A "data" key holding JSON null counts as absent, the same as a missing key.
                    val hasData = root["data"].let { it != null && it !is JsonNull }
                    // A non-object "error" value becomes null here instead of throwing, so it
                    // falls back to the default code.
                    val rootErrorCode = root["error"]
                        ?.let { runCatching { it.jsonObject }.getOrNull() }
                        ?.get("code")
                        ?.jsonPrimitive
                        ?.contentOrNull
                    val rootErrorMessage = root["error"]
                        ?.let { runCatching { it.jsonObject }.getOrNull() }
                        ?.get("message")
                        ?.jsonPrimitive
                        ?.contentOrNull
                    val typedEnvelope = runCatching {
                        jsonParser.decodeFromString(
                            PlatformApiEnvelope.serializer(CloudSyncStateResponse.serializer()),
                            raw
                        )
                    }
                    val envelope = typedEnvelope.getOrNull()
                    if (envelope == null) {
                        // A failed typed decode with "ok": true and non-null data means the
                        // payload shape differs from CloudSyncStateResponse, so it is reported as
                        // SCHEMA_MISMATCH. Otherwise the backend's own raw error code and message
                        // are used if present.
                        if (hasOk && hasData) {
                            val decodeError = typedEnvelope.exceptionOrNull()?.message ?: "Unable to deserialize response payload"
                            PlatformApiResult.Failure(
                                category = PlatformFailureCategory.INVALID_RESPONSE,
                                statusCode = statusCode,
                                code = "SCHEMA_MISMATCH",
                                message = "Backend response schema mismatch: $decodeError"
                            )
                        } else {
                            PlatformApiResult.Failure(
                                category = PlatformFailureCategory.INVALID_RESPONSE,
                                statusCode = statusCode,
                                code = rootErrorCode ?: "MALFORMED_PAYLOAD",
                                message = rootErrorMessage ?: "Backend returned malformed JSON."
                            )
                        }
                    } else {
                        val data = envelope.data
                        // Even on 2xx, "ok": false or missing data is a failure. The code comes
                        // from the typed error first, then the raw error, then a fixed default.
                        if (!envelope.ok || data == null) {
                            PlatformApiResult.Failure(
                                category = PlatformFailureCategory.INVALID_RESPONSE,
                                statusCode = statusCode,
                                code = envelope.error?.code ?: rootErrorCode ?: "INVALID_ENVELOPE",
                                message = envelope.error?.message ?: rootErrorMessage ?: "Backend response envelope was unsuccessful or empty."
                            )
                        } else {
                            PlatformApiResult.Success(data = data, statusCode = statusCode)
                        }
                    }
                }
                // On 401 the body is decoded only for its error fields. If decoding fails, the
                // session-expired defaults are used.
                401 -> {
                    val typedEnvelope = runCatching {
                        jsonParser.decodeFromString(
                            PlatformApiEnvelope.serializer(CloudSyncStateResponse.serializer()),
                            raw
                        )
                    }.getOrNull()
                    PlatformApiResult.Failure(
                        category = PlatformFailureCategory.UNAUTHORIZED,
                        statusCode = statusCode,
                        code = typedEnvelope?.error?.code ?: "AUTHENTICATION_EXPIRED",
                        message = typedEnvelope?.error?.message ?: "Your session expired. Sign in again to continue."
                    )
                }
                else -> {
                    val typedEnvelope = runCatching {
                        jsonParser.decodeFromString(
                            PlatformApiEnvelope.serializer(CloudSyncStateResponse.serializer()),
                            raw
                        )
                    }.getOrNull()
                    // 429 is grouped with 5xx as SERVER_ERROR. Other non-2xx statuses except 401,
                    // such as 404 or a 3xx, become INVALID_RESPONSE.
                    val category = if (statusCode >= 500 || statusCode == 429) {
                        PlatformFailureCategory.SERVER_ERROR
                    } else {
                        PlatformFailureCategory.INVALID_RESPONSE
                    }
                    PlatformApiResult.Failure(
                        category = category,
                        statusCode = statusCode,
                        code = typedEnvelope?.error?.code ?: "HTTP_$statusCode",
                        message = typedEnvelope?.error?.message ?: "Backend returned HTTP $statusCode."
                    )
                }
            }
        } catch (throwable: Throwable) {
            // Exceptions thrown anywhere above, including by the request itself, become a Failure
            // instead of propagating.
            classifyThrowable(throwable)
        }
    }

    /**
     * Every failure category collapses to null here. Use signInResult to tell them apart.
     */
    suspend fun signIn(email: String, password: String): PlatformAuthSessionResult? {
        return when (val result = signInResult(email, password)) {
            is PlatformApiResult.Success -> result.data
            is PlatformApiResult.Failure -> null
        }
    }

    suspend fun register(name: String, email: String, password: String): PlatformAuthSessionResult? {
        return when (val result = registerResult(name, email, password)) {
            is PlatformApiResult.Success -> result.data
            is PlatformApiResult.Failure -> null
        }
    }

    /**
     * Returns false without sending a request if the URL is invalid or the token is blank. Any
     * exception also yields false.
     */
    suspend fun signOut(bearerToken: String): Boolean {
        if (!urlValidation.isValid || bearerToken.isBlank()) return false
        return runCatching {
            val response = client.post("${baseUrl}/api/auth/sign-out") {
                header(HttpHeaders.Authorization, "Bearer $bearerToken")
            }
            response.status.isSuccess()
        }.getOrElse { false }
    }

}
