/*
 * Wraps one Ktor HttpClient around a backend base URL that is checked once at construction, and
 * offers suspend calls for health, bootstrap, sign-in and registration, profile, devices,
 * sessions, preferences, sync, announcements, providers and telemetry. Most result-returning calls
 * follow the same path: ensureConfigured short-circuits on a bad URL, the request runs, the status
 * and body text are read once, and the body is mapped to PlatformApiResult through a 401 branch, a
 * non-2xx branch and a 2xx branch that reads raw JSON fields before a typed decode of the
 * ok/data/error envelope. Thrown errors in those calls end in classifyThrowable, which rethrows
 * cancellation and splits everything else into timeout or network failure. Thin wrappers reduce
 * results to nullable values, booleans or empty lists, and the pending telemetry list is the only
 * mutable state.
 */
package tech.cyrinix.app.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.put
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// The CyriNixPlatformApiClient class: client setup, backend URL access, configuration checks,
// failure classification, decoding of the platform API response envelope and every request
// to the platform backend.
class CyriNixPlatformApiClient(
    val rawConfiguredUrl: String = "",
    val isReleaseBuild: Boolean = false,
    customClient: HttpClient? = null
) {
    /**
     * Computed once when the client is built and never recomputed, so a changed configuration
     * needs a new instance. An invalid URL does not throw here; it produces a result with isValid
     * false and an empty normalizedUrl, and every public call checks that flag before it builds a
     * request.
     */
    val urlValidation = resolveValidatedBackendUrl(rawConfiguredUrl, isReleaseBuild)
    /**
     * Read on each access from the validation result, which has already been trimmed and stripped
     * of trailing slashes, so joining it with paths that start with "/api" gives a single slash
     * between host part and path. When the URL is invalid this is empty, which is why callers must
     * check the validation flag first.
     */
    val baseUrl: String get() = urlValidation.normalizedUrl

    /**
     * Unknown keys are ignored so new backend fields don't break decoding, and coerceInputValues
     * lets unknown enum values fall back to property defaults. encodeDefaults keeps default-valued
     * payload fields, such as the password-reset action, in request bodies.
     */
    private val jsonParser = Json {
        ignoreUnknownKeys = true
        // Lenient parsing lets relaxed JSON, such as unquoted keys or string values, get through
        // both the raw tree parsing and the typed envelope decodes that share this instance.
        isLenient = true
        coerceInputValues = true
        encodeDefaults = true
    }

    /**
     * When a customClient is passed it is used as given, so the JSON configuration, timeouts and
     * default headers set up below do not apply to it; that client needs its own JSON content
     * negotiation for setBody with payload objects and for body<PlatformAuthResponseDto>() to
     * work.
     */
    private val client = customClient ?: HttpClient {
        install(ContentNegotiation) {
            // Registering the same jsonParser means request bodies sent with setBody and responses
            // read with body<T>() use the same settings as the manual decodeFromString calls
            // elsewhere in the class.
            json(jsonParser)
        }
        install(HttpTimeout) {
            // The request timeout bounds the whole call at 10 seconds, the connect timeout bounds
            // opening the connection at 8 seconds and the socket timeout bounds inactivity between
            // packets at 12 seconds. Exceeding any of them throws, and classifyThrowable turns
            // that into a TIMEOUT failure when the exception type or its message says so.
            requestTimeoutMillis = 10_000L
            connectTimeoutMillis = 8_000L
            socketTimeoutMillis = 12_000L
        }
        defaultRequest {
            // Both headers are added to every request from this client, including GET and DELETE
            // calls that carry no body; calls that send JSON also set the content type explicitly
            // through contentType.
            header(HttpHeaders.Accept, "application/json")
            header(HttpHeaders.ContentType, "application/json")
        }
    }

    // Pending telemetry event queue
    private val pendingTelemetryEvents = mutableListOf<TelemetryEventPayload>()

    // Configuration guard: returns a failure when the backend URL is invalid
    private fun ensureConfigured(): PlatformApiResult.Failure? {
        // Returning a Failure instead of throwing lets each call write ensureConfigured()?.let {
        // return it } as its first step, so no request is built against an empty base URL. The
        // failure carries no HTTP status because nothing was sent, and uses the validator's
        // message, or a generic one when that message is null.
        if (!urlValidation.isValid) {
            return PlatformApiResult.Failure(PlatformFailureCategory.CONFIGURATION_ERROR, null, "CONFIGURATION_ERROR", urlValidation.errorMessage ?: "Invalid backend configuration.")
        }
        return null
    }

    // Classify a caught throwable into a typed failure
    private fun Throwable.classifyThrowable(): PlatformApiResult.Failure {
        // A cancelled call is no failure: the cancellation goes on to the caller.
        if (this is CancellationException) throw this
        // The text used for matching and for the user-facing message comes from the exception
        // message, then the exception's simple class name, then the fixed "Network error" when
        // both are null, as for an anonymous exception class without a message.
        val raw = message ?: this::class.simpleName ?: "Network error"
        val lower = raw.lowercase()
        // Timeouts are recognised both by type and by text, so connect and socket timeout
        // exceptions of other classes count as TIMEOUT when their message contains "timeout" or
        // "timed out"; a message such as "Connect timeout has expired" lowercases to a match.
        // Every other throwable becomes NETWORK_UNAVAILABLE with the raw text appended. Both
        // failures have a null HTTP status and name urlValidation.host, which includes a
        // non-default port.
        return when {
            this is HttpRequestTimeoutException ||
            lower.contains("timeout") || lower.contains("timed out") ->
                PlatformApiResult.Failure(PlatformFailureCategory.TIMEOUT, null, "CONNECTION_TIMED_OUT", "Connection to ${urlValidation.host} timed out.")
            else -> PlatformApiResult.Failure(PlatformFailureCategory.NETWORK_UNAVAILABLE, null, "SERVER_UNREACHABLE", "Unable to connect to ${urlValidation.host}: $raw")
        }
    }

    // Unwrap the {ok,data,error} envelope and return a typed result
    private suspend inline fun <reified T> HttpResponse.decodeEnvelopeResponse(): PlatformApiResult<T> {
        // Generic form of the envelope mapping that the public calls spell out per type: reified T
        // lets decodeFromString build the envelope serializer without passing one in.
        val statusCode = status.value
        // The body is read once into text; if reading throws, an empty string is used instead,
        // which then fails JSON parsing and yields MALFORMED_PAYLOAD on a 2xx status, or the
        // default code and message on error statuses.
        val rawBody = runCatching { bodyAsText() }.getOrDefault("")

        return when {
            // 401 is checked before the general non-2xx branch so an expired session is reported
            // as UNAUTHORIZED rather than INVALID_RESPONSE. The envelope is decoded only to borrow
            // the backend's error code and message; if the body is not a decodable envelope the
            // fixed AUTHENTICATION_EXPIRED values are used.
            statusCode == 401 -> {
                val envelope = runCatching { jsonParser.decodeFromString<PlatformApiEnvelope<T>>(rawBody) }.getOrNull()
                PlatformApiResult.Failure(PlatformFailureCategory.UNAUTHORIZED, statusCode, envelope?.error?.code ?: "AUTHENTICATION_EXPIRED", envelope?.error?.message ?: "Your session expired. Sign in again to continue.")
            }
            statusCode !in 200..299 -> {
                val envelope = runCatching { jsonParser.decodeFromString<PlatformApiEnvelope<T>>(rawBody) }.getOrNull()
                // 5xx statuses and 429 are grouped as SERVER_ERROR and every other non-2xx status,
                // including 1xx and 3xx, as INVALID_RESPONSE. For example 503 gives SERVER_ERROR
                // with code HTTP_503 and 404 gives INVALID_RESPONSE with code HTTP_404, unless the
                // body supplies its own error code.
                val category = if (statusCode >= 500 || statusCode == 429) PlatformFailureCategory.SERVER_ERROR else PlatformFailureCategory.INVALID_RESPONSE
                PlatformApiResult.Failure(category, statusCode, envelope?.error?.code ?: "HTTP_$statusCode", envelope?.error?.message ?: "Backend returned HTTP $statusCode.")
            }
            else -> {
                // The body must parse to a JSON object; an empty body, an array or a bare value
                // makes the parse or the jsonObject cast throw, which runCatching turns into null,
                // and the elvis return ends the whole function with MALFORMED_PAYLOAD.
                val root = runCatching { jsonParser.parseToJsonElement(rawBody).jsonObject }.getOrNull()
                    ?: return PlatformApiResult.Failure(PlatformFailureCategory.INVALID_RESPONSE, statusCode, "MALFORMED_PAYLOAD", "Backend returned malformed JSON.")
                // These raw fields are read before the typed decode so that, if that decode fails,
                // the method can still tell a well-formed success with an unexpected data shape
                // apart from an error reply. A missing or null "ok" counts as false.
                val ok = root["ok"]?.jsonPrimitive?.booleanOrNull == true
                // A "data" key that is present but JSON null is treated the same as a missing key,
                // so {"ok":true,"data":null} counts as having no data.
                val hasData = root["data"] != null && root["data"] !is JsonNull
                // An "error" value that is not an object, such as a plain string, becomes null
                // here instead of throwing, so its code and message are simply absent.
                val errorObject = root["error"]?.let { runCatching { it.jsonObject }.getOrNull() }
                val errorCode = errorObject?.get("code")?.jsonPrimitive?.contentOrNull
                val errorMessage = errorObject?.get("message")?.jsonPrimitive?.contentOrNull
                // The typed decode is kept as a Result so its exception message can be quoted in
                // SCHEMA_MISMATCH. When it fails and the raw fields showed ok true with data
                // present, the data shape did not match T; for example {"ok":true,"data":{"id":5}}
                // where T expects a string id. Otherwise the raw error code and message, or
                // MALFORMED_PAYLOAD, are reported.
                val decoded = runCatching { jsonParser.decodeFromString<PlatformApiEnvelope<T>>(rawBody) }
                val envelope = decoded.getOrNull()
                if (envelope == null) {
                    if (ok && hasData) {
                        val reason = decoded.exceptionOrNull()?.message ?: "Unable to deserialize response payload"
                        return PlatformApiResult.Failure(PlatformFailureCategory.INVALID_RESPONSE, statusCode, "SCHEMA_MISMATCH", "Backend response schema mismatch: $reason")
                    }
                    return PlatformApiResult.Failure(PlatformFailureCategory.INVALID_RESPONSE, statusCode, errorCode ?: "MALFORMED_PAYLOAD", errorMessage ?: "Backend returned malformed JSON.")
                }
                val data = envelope.data
                // Success needs both ok true and non-null data. Otherwise the code and message are
                // chosen in order from the decoded error, then the raw error fields, then
                // INVALID_ENVELOPE, so {"ok":false} with no error object ends as INVALID_ENVELOPE.
                if (envelope.ok && data != null)
                    PlatformApiResult.Success(data, statusCode)
                else
                    PlatformApiResult.Failure(PlatformFailureCategory.INVALID_RESPONSE, statusCode, envelope.error?.code ?: errorCode ?: "INVALID_ENVELOPE", envelope.error?.message ?: errorMessage ?: "Backend response envelope was unsuccessful or empty.")
            }
        }
    }

    // The backend counts as ready only when it reports status "ready"
    // and its database is both connected and migrated.
    suspend fun checkServerReadinessResult(): PlatformApiResult<PlatformHealthReadyResponse> {
        // A misconfigured URL returns the configuration failure before any network traffic; the
        // health path is appended to the already slash-free base URL.
        ensureConfigured()?.let { return it }

        // The request has its own try so that a failure to send or connect returns at once as a
        // classified failure; the second try below covers reading and decoding the response.
        val httpResponse = try {
            client.request("$baseUrl/api/v1/health/ready") {
                method = HttpMethod.Get
            }
        } catch (error: Throwable) {
            return error.classifyThrowable()
        }

        return try {
            val status = httpResponse.status.value
            val body = runCatching { httpResponse.bodyAsText() }.getOrDefault("")

            // The same three-way status mapping as the other calls, spelled out for
            // PlatformHealthReadyResponse; only a Success from this when goes on to the readiness
            // check after it.
            val result = when (status) {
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
                        errorCode = decoded?.error?.code ?: "AUTHENTICATION_EXPIRED",
                        message = decoded?.error?.message ?: "Your session expired. Sign in again to continue."
                    )
                }

                in 200..299 -> {
                    // The elvis return leaves the function directly with MALFORMED_PAYLOAD, so the
                    // readiness check below is skipped for a body that is not a JSON object.
                    val rootObj = runCatching { jsonParser.parseToJsonElement(body).jsonObject }.getOrNull()
                        ?: return PlatformApiResult.Failure(
                            category = PlatformFailureCategory.INVALID_RESPONSE,
                            httpStatus = status,
                            errorCode = "MALFORMED_PAYLOAD",
                            message = "Backend returned malformed JSON."
                        )

                    // Raw ok and data flags decide between SCHEMA_MISMATCH and the backend's own
                    // error if the typed health decode below fails.
                    val okFlag = rootObj["ok"]?.jsonPrimitive?.booleanOrNull == true
                    val hasData = rootObj["data"] != null && rootObj["data"] !is JsonNull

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
                    // A failed decode of a body that claims ok with data means the health payload
                    // shape differs from PlatformHealthReadyResponse; otherwise the raw error
                    // fields, or MALFORMED_PAYLOAD, are reported.
                    if (decoded == null) {
                        if (okFlag && hasData) {
                            val exception = decodeResult.exceptionOrNull()
                            return PlatformApiResult.Failure(
                                category = PlatformFailureCategory.INVALID_RESPONSE,
                                httpStatus = status,
                                errorCode = "SCHEMA_MISMATCH",
                                message = "Backend response schema mismatch: ${exception?.message ?: "Unable to deserialize response payload"}"
                            )
                        }

                        return PlatformApiResult.Failure(
                            category = PlatformFailureCategory.INVALID_RESPONSE,
                            httpStatus = status,
                            errorCode = errCode ?: "MALFORMED_PAYLOAD",
                            message = errMsg ?: "Backend returned malformed JSON."
                        )
                    }

                    val data = decoded.data
                    // A decodable envelope still fails when ok is false or data is null, taking
                    // its code and message from the decoded error, then the raw error, then the
                    // fixed defaults.
                    if (!decoded.ok || data == null) {
                        return PlatformApiResult.Failure(
                            category = PlatformFailureCategory.INVALID_RESPONSE,
                            httpStatus = status,
                            errorCode = decoded.error?.code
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
                            // 5xx and 429 become SERVER_ERROR; any other status outside 2xx and
                            // not 401 becomes INVALID_RESPONSE with code HTTP_ followed by the
                            // status.
                            status >= 500 || status == 429 -> PlatformFailureCategory.SERVER_ERROR
                            else -> PlatformFailureCategory.INVALID_RESPONSE
                        },
                        httpStatus = status,
                        errorCode = decoded?.error?.code ?: "HTTP_$status",
                        message = decoded?.error?.message ?: "Backend returned HTTP $status."
                    )
                }
            }

            if (result is PlatformApiResult.Success) {
                val data = result.data
                // The status text match ignores case, so "Ready" passes, while a missing database
                // object fails both checks. For example status "ready" with connected true and
                // migrated false turns an HTTP 200 into a SERVER_ERROR failure with code
                // SERVICE_NOT_READY that still carries status 200.
                val isReady = data.status.equals("ready", ignoreCase = true) &&
                    data.database?.connected == true &&
                    data.database?.migrated == true
                if (!isReady) {
                    return PlatformApiResult.Failure(
                        category = PlatformFailureCategory.SERVER_ERROR,
                        httpStatus = result.httpStatus,
                        errorCode = "SERVICE_NOT_READY",
                        message = "Backend database reported not ready."
                    )
                }
                result
            } else {
                // Failures from the status mapping pass through unchanged; only successful decodes
                // are subject to the readiness rule.
                result
            }
        } catch (error: Throwable) {
            // Anything thrown while reading or decoding is mapped the same way as a request
            // failure, so cancellation is still rethrown by classifyThrowable.
            error.classifyThrowable()
        }
    }

    // Fetches the bootstrap configuration from the backend, turns the HTTP answer into a
    // PlatformApiResult, and validates the decoded payload.
    suspend fun fetchBootstrapConfigurationResult(
        platform: String,
        appVersion: String,
        deviceId: String?,
        bearerToken: String? = null,
    ): PlatformApiResult<PlatformBootstrapResponse> {
        // Checked before the request builder runs, so an invalid URL returns the configuration
        // failure and no query parameters or headers are built.
        ensureConfigured()?.let { return it }
        return try {
            // The statement is prepared with the URL, query parameters and identification headers,
            // then executed; platform and appVersion are always sent both as query parameters and
            // as headers.
            val call = client.prepareGet {
                url("$baseUrl/api/v1/app/bootstrap")
                parameter("platform", platform)
                parameter("appVersion", appVersion)
                // A null or blank deviceId is dropped completely, so neither the query parameter
                // nor the device header is sent; a non-blank one is sent in both places.
                deviceId?.takeIf { it.isNotBlank() }?.let {
                    parameter("deviceId", it)
                    header("X-CyriNix-Device-Id", it)
                }
                header("X-CyriNix-Platform", platform)
                header("X-CyriNix-App-Version", appVersion)
                // The bearer token is optional here: a null or blank value sends no Authorization
                // header, so bootstrap can be requested before sign-in.
                bearerToken?.takeIf { it.isNotBlank() }?.let { token -> header(HttpHeaders.Authorization, "Bearer $token") }
            }
            val response = call.execute()
            val status = response.status.value
            val body = runCatching { response.bodyAsText() }.getOrDefault("")
            // Only the error part of the envelope is decoded on 401 and on other error statuses,
            // since the data is not used there.
            if (status == HttpStatusCode.Unauthorized.value) {
                val error = runCatching {
                    jsonParser.decodeFromString(PlatformApiEnvelope.serializer(PlatformBootstrapResponse.serializer()), body).error
                }.getOrNull()
                return PlatformApiResult.Failure(
                    category = PlatformFailureCategory.UNAUTHORIZED,
                    httpStatus = status,
                    errorCode = error?.code ?: "AUTHENTICATION_EXPIRED",
                    message = error?.message ?: "Your session expired. Sign in again to continue.",
                )
            }
            if (status !in 200..299) {
                val error = runCatching {
                    jsonParser.decodeFromString(PlatformApiEnvelope.serializer(PlatformBootstrapResponse.serializer()), body).error
                }.getOrNull()
                // Same grouping as elsewhere: 5xx and 429 become SERVER_ERROR, any other non-2xx
                // status becomes INVALID_RESPONSE.
                val category = if (status >= 500 || status == 429) {
                    PlatformFailureCategory.SERVER_ERROR
                } else {
                    PlatformFailureCategory.INVALID_RESPONSE
                }
                return PlatformApiResult.Failure(
                    category = category,
                    httpStatus = status,
                    errorCode = error?.code ?: "HTTP_$status",
                    message = error?.message ?: "Backend returned HTTP $status.",
                )
            }
            val rootObject = runCatching { jsonParser.parseToJsonElement(body).jsonObject }.getOrNull()
                ?: return PlatformApiResult.Failure(
                    category = PlatformFailureCategory.INVALID_RESPONSE,
                    httpStatus = status,
                    errorCode = "MALFORMED_PAYLOAD",
                    message = "Backend returned malformed JSON.",
                )
            val rootOk = rootObject["ok"]?.jsonPrimitive?.booleanOrNull == true
            // The let keeps a missing key and an explicit JSON null both false, so only a real
            // data value counts.
            val hasData = rootObject["data"]?.let { it !is JsonNull } == true
            val rootError = rootObject["error"]?.let { element ->
                runCatching { element.jsonObject }.getOrNull()
            }
            val rootErrorCode = rootError?.get("code")?.jsonPrimitive?.contentOrNull
            val rootErrorMessage = rootError?.get("message")?.jsonPrimitive?.contentOrNull
            val decodedEnvelope = runCatching {
                jsonParser.decodeFromString(PlatformApiEnvelope.serializer(PlatformBootstrapResponse.serializer()), body)
            }
            // Both branches of the if return, so the elvis either yields a decoded envelope or
            // leaves the function; past this statement envelope is never null.
            val envelope = decodedEnvelope.getOrNull()
                ?: if (rootOk && hasData) {
                    return PlatformApiResult.Failure(
                        category = PlatformFailureCategory.INVALID_RESPONSE,
                        httpStatus = status,
                        errorCode = "SCHEMA_MISMATCH",
                        message = "Backend response schema mismatch: ${decodedEnvelope.exceptionOrNull()?.message ?: "Unable to deserialize response payload"}",
                    )
                } else {
                    return PlatformApiResult.Failure(
                        category = PlatformFailureCategory.INVALID_RESPONSE,
                        httpStatus = status,
                        errorCode = rootErrorCode
                            ?: "MALFORMED_PAYLOAD",
                        message = rootErrorMessage
                            ?: "Backend returned malformed JSON.",
                    )
                }
            val data = envelope.data
            // An envelope with ok false or without data fails before any normalisation, using the
            // decoded error, then the raw error, then INVALID_ENVELOPE.
            if (!envelope.ok || data == null) {
                return PlatformApiResult.Failure(
                    category = PlatformFailureCategory.INVALID_RESPONSE,
                    httpStatus = status,
                    errorCode = envelope.error?.code
                        ?: rootErrorCode
                        ?: "INVALID_ENVELOPE",
                    message = envelope.error?.message
                        ?: rootErrorMessage
                        ?: "Backend response envelope was unsuccessful or empty.",
                )
            }
            // When the backend filled only the resolved provider list, it is copied into items and
            // totalEnabled is raised to at least its size. For example items empty, three resolved
            // entries and totalEnabled 0 gives three items and totalEnabled 3; when items is
            // already non-empty the providers object is kept unchanged.
            val normalizedProviders = data.providers.let { providers ->
                val resolved = providers.resolvedItems
                if (providers.items.isEmpty() && resolved.isNotEmpty()) {
                    providers.copy(
                        totalEnabled = maxOf(providers.totalEnabled, resolved.size),
                        items = resolved,
                    )
                } else {
                    providers
                }
            }
            // A blank productName falls back to name, then to "CyriNix". A blank name takes
            // the chosen productName. If both are blank, both become "CyriNix".
            val productName = data.application.productName.takeIf {
                // Worked cases: productName "X" with any name keeps "X"; productName blank with
                // name "Y" gives "Y" for both; both blank gives the fallback literal for both.
                it.isNotBlank()
            } ?: data.application.name.ifBlank { "CyriNix" }
            // name is filled from the chosen productName only when blank, so a non-blank name is
            // kept even when it differs from productName.
            val normalizedApplication = data.application.copy(
                name = data.application.name.ifBlank { productName },
                productName = productName,
            )
            // Both normalised parts replace the originals in a copy, so the checks below and the
            // returned success all see the normalised values.
            val normalizedResponse = data.copy(application = normalizedApplication, providers = normalizedProviders)
            // The application id must equal the literal exactly, and the API versions must pass
            // isApiVersionCompatible. Both cases report INCOMPATIBLE_API_VERSION with the
            // backend's apiVersion in the message, so an id mismatch is reported with the same
            // code even when the version itself would pass.
            if (normalizedResponse.application.applicationId != "tech.cyrinix.app" ||
                !isApiVersionCompatible(
                    apiVersion = normalizedResponse.application.apiVersion,
                    minSupportedApiVersion = normalizedResponse.application.minSupportedApiVersion,
                )
            ) {
                return PlatformApiResult.Failure(
                    category = PlatformFailureCategory.INVALID_RESPONSE,
                    httpStatus = status,
                    errorCode = "INCOMPATIBLE_API_VERSION",
                    message = "Backend API version ${normalizedResponse.application.apiVersion} is incompatible with this app build.",
                )
            }
            // An empty resolved provider set fails with EMPTY_PROVIDER_CONFIG unless the
            // application is in maintenance mode or reports that an update is required; either
            // flag lets an empty set through.
            if (normalizedResponse.providers.resolvedItems.isEmpty() &&
                !normalizedResponse.application.maintenanceMode &&
                !normalizedResponse.application.updateRequired
            ) {
                return PlatformApiResult.Failure(
                    category = PlatformFailureCategory.INVALID_RESPONSE,
                    httpStatus = status,
                    errorCode = "EMPTY_PROVIDER_CONFIG",
                    message = "Backend returned zero enabled providers.",
                )
            }
            // The success carries the normalised response, not the raw decoded one, together with
            // the HTTP status of the bootstrap call.
            PlatformApiResult.Success(normalizedResponse, status)
        } catch (t: Throwable) {
            // Exceptions from building, executing or reading the call, including errors thrown
            // while normalising, are mapped by classifyThrowable.
            t.classifyThrowable()
        }
    }

    // Fetches the signed-in user's profile and maps the reply to a result.
    suspend fun fetchProfileResult(bearerToken: String): PlatformApiResult<PlatformUserProfile> {
        ensureConfigured()?.let { return it }
        // A blank token is answered locally with a synthetic 401 and MISSING_TOKEN, so no request
        // is sent and callers see the same UNAUTHORIZED category as an expired session.
        if (bearerToken.isBlank()) {
            return PlatformApiResult.Failure(PlatformFailureCategory.UNAUTHORIZED, 401, "MISSING_TOKEN", "Authentication token is missing.")
        }

        return try {
            val url = "$baseUrl/api/v1/me"

            val response = client.get {
                url(url)
                header(HttpHeaders.Authorization, "Bearer $bearerToken")
            }

            val status = response.status.value
            // An unreadable body is treated as empty.
            val raw = runCatching { response.bodyAsText() }.getOrDefault("")
            // The profile is first decoded through PlatformUserProfileWrapper, the shape with a
            // user field; the let after this when unwraps it or falls back to a bare profile.
            when (status) {
                401 -> {
                    val fallback = runCatching { jsonParser.decodeFromString(PlatformApiEnvelope.serializer(PlatformUserProfileWrapper.serializer()), raw) }.getOrNull()
                    PlatformApiResult.Failure(
                        PlatformFailureCategory.UNAUTHORIZED,
                        status,
                        fallback?.error?.code ?: "AUTHENTICATION_EXPIRED",
                        fallback?.error?.message ?: "Your session expired. Sign in again to continue."
                    )
                }

                in 200..299 -> {
                    val body = runCatching { jsonParser.parseToJsonElement(raw).jsonObject }.getOrNull()
                        ?: return PlatformApiResult.Failure(PlatformFailureCategory.INVALID_RESPONSE, status, "MALFORMED_PAYLOAD", "Backend returned malformed JSON.")
                    // The elvis to false gives the same result as the == true form used in the
                    // other calls: a missing or null "ok" counts as not ok.
                    val ok = body["ok"]?.jsonPrimitive?.booleanOrNull ?: false
                    val hasData = body["data"]?.let { it !is JsonNull } == true
                    // The error object is parsed separately for code and message; a non-object
                    // "error" yields null for both.
                    val errorFallbackCode = body["error"]?.let { runCatching { it.jsonObject }.getOrNull() }?.get("code")?.jsonPrimitive?.contentOrNull
                    val errorFallbackMessage = body["error"]?.let { runCatching { it.jsonObject }.getOrNull() }?.get("message")?.jsonPrimitive?.contentOrNull

                    val parsed = runCatching {
                        jsonParser.decodeFromString(PlatformApiEnvelope.serializer(PlatformUserProfileWrapper.serializer()), raw)
                    }

                    // getOrElse runs only when the typed decode threw; both branches return from
                    // the whole function, so envelope is always decoded below.
                    val envelope = parsed.getOrElse { parseError ->
                        if (ok && hasData) {
                            return PlatformApiResult.Failure(
                                PlatformFailureCategory.INVALID_RESPONSE,
                                status,
                                "SCHEMA_MISMATCH",
                                "Backend response schema mismatch: ${parseError.message ?: "Unable to deserialize response payload"}"
                            )
                        }

                        return PlatformApiResult.Failure(
                            PlatformFailureCategory.INVALID_RESPONSE,
                            status,
                            errorFallbackCode ?: "MALFORMED_PAYLOAD",
                            errorFallbackMessage ?: "Backend returned malformed JSON."
                        )
                    }

                    val data = envelope.data
                    // Success here still holds the wrapper, and the let below decides whether it
                    // actually contained a user.
                    if (envelope.ok && data != null) {
                        PlatformApiResult.Success(data, status)
                    } else {
                        PlatformApiResult.Failure(
                            PlatformFailureCategory.INVALID_RESPONSE,
                            status,
                            envelope.error?.code ?: errorFallbackCode ?: "INVALID_ENVELOPE",
                            envelope.error?.message ?: errorFallbackMessage ?: "Backend response envelope was unsuccessful or empty."
                        )
                    }
                }

                else -> {
                    val fallback = runCatching { jsonParser.decodeFromString(PlatformApiEnvelope.serializer(PlatformUserProfileWrapper.serializer()), raw) }.getOrNull()
                    // Same grouping as elsewhere, read again from response.status.value, which
                    // holds the same value as status.
                    val category = if (response.status.value >= 500 || response.status.value == 429) {
                        PlatformFailureCategory.SERVER_ERROR
                    } else {
                        PlatformFailureCategory.INVALID_RESPONSE
                    }
                    PlatformApiResult.Failure(
                        category,
                        response.status.value,
                        fallback?.error?.code ?: "HTTP_${response.status.value}",
                        fallback?.error?.message ?: "Backend returned HTTP ${response.status.value}."
                    )
                }
            }.let { result ->
                when (result) {
                    is PlatformApiResult.Failure -> result
                    is PlatformApiResult.Success -> {
                        val wrapped = result.data
                        val profile = wrapped.user
                        // With a user in the wrapper the profile is returned directly. Without one
                        // the body is read a second time, and unlike the first read that second
                        // read is not inside runCatching, so an exception from it reaches the
                        // outer catch and becomes a network or timeout failure.
                        if (profile != null) {
                            PlatformApiResult.Success(profile, result.httpStatus)
                        } else {
                            // Falls back to reading the profile directly from the envelope data.
                            val rawAgain = response.bodyAsText()
                            // The text is decoded as an envelope whose data is a bare profile; a
                            // decode failure gives null and leads to INVALID_PROFILE_PAYLOAD.
                            val fallbackEnvelope = runCatching {
                                jsonParser.decodeFromString(
                                    PlatformApiEnvelope.serializer(PlatformUserProfile.serializer()),
                                    rawAgain
                                )
                            }.getOrNull()
                            val direct = fallbackEnvelope?.data
                            if (direct != null) {
                                PlatformApiResult.Success(direct, result.httpStatus)
                            } else {
                                // Reached when neither the wrapped nor the bare shape gives a
                                // profile; the failure keeps the 2xx status of the reply.
                                PlatformApiResult.Failure(PlatformFailureCategory.INVALID_RESPONSE, result.httpStatus, "INVALID_PROFILE_PAYLOAD", "Unable to decode user profile.")
                            }
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            t.classifyThrowable()
        }
    }

    /**
     * Signs in with email and password, then loads the profile with the new token; the email is
     * trimmed before sending, the password is sent exactly as typed.
     */
    suspend fun signInResult(
        email: String,
        password: String,
    ): PlatformApiResult<PlatformAuthSessionResult> {
        ensureConfigured()?.let { return it }
        return try {
            val response: HttpResponse =
                client.post("${baseUrl}/api/auth/sign-in/email") {
                    contentType(ContentType.Application.Json)
                    setBody(
                        AuthSignInPayload(
                            email = email.trim(),
                            password = password,
                        ),
                    )
                }
            val status = response.status.value

            // Both 401 and 403 are reported as INVALID_CREDENTIALS with a fixed message, and the
            // response body is not read for these statuses.
            if (status == 401 || status == 403) {
                return PlatformApiResult.Failure(
                    category = PlatformFailureCategory.UNAUTHORIZED,
                    message = "Invalid email address or password.",
                    httpStatus = status,
                    errorCode = "INVALID_CREDENTIALS",
                )
            }

            // Other error statuses use a fixed authentication message and code HTTP_ followed by
            // the status; 5xx and 429 are SERVER_ERROR, the rest INVALID_RESPONSE.
            if (status !in 200..299) {
                return PlatformApiResult.Failure(
                    category = if (status >= 500 || status == 429) PlatformFailureCategory.SERVER_ERROR else PlatformFailureCategory.INVALID_RESPONSE,
                    message = "Authentication service returned HTTP $status.",
                    httpStatus = status,
                    errorCode = "HTTP_$status",
                )
            }

            // The body is decoded through content negotiation; if that decode throws, the outer
            // catch maps it with classifyThrowable, so it is reported as a timeout or network
            // failure.
            val authDto = response.body<PlatformAuthResponseDto>()
            // The header token takes precedence over the one in the body.
            val bearerToken =
                response.headers["set-auth-token"]
                    ?: authDto.token

            // Reached only when neither the set-auth-token header nor the body token is present; a
            // successful status without a token is still a failure.
            if (bearerToken == null) {
                return PlatformApiResult.Failure(
                    category = PlatformFailureCategory.INVALID_RESPONSE,
                    message = "Authentication succeeded without a Bearer token.",
                    httpStatus = status,
                    errorCode = "MISSING_AUTH_TOKEN",
                )
            }

            // If the profile cannot be loaded, build one from the auth response.
            val profile =
                when (val profileResult = fetchProfileResult(bearerToken)) {
                    is PlatformApiResult.Success -> profileResult.data
                    is PlatformApiResult.Failure ->
                        PlatformUserProfile(
                            id = authDto.user?.id ?: "",
                            name = authDto.user?.name ?: email.substringBefore("@"),
                            email = authDto.user?.email ?: email.trim(),
                            emailVerified = authDto.user?.emailVerified ?: false,
                            role = authDto.user?.role ?: "user",
                        )
                }

            // The profile comes from a second request with the new token. Any failure of that
            // request, whatever its category, falls back to a profile built from the sign-in
            // reply: missing id becomes empty, missing name the part of the email before "@" (for
            // "user@host" that is "user"), missing email the trimmed input, emailVerified false
            // and role "user". The session result uses the sign-in status, not the profile call's.
            PlatformApiResult.Success(
                httpStatus = status,
                data =
                    PlatformAuthSessionResult(
                        bearerToken = bearerToken,
                        profile = profile,
                    ),
            )
        } catch (t: Throwable) {
            // Request, decode and profile-load exceptions all end here; cancellation still
            // propagates.
            t.classifyThrowable()
        }
    }

    /**
     * Creates an account and returns a session in the same way as signInResult, with name and
     * email trimmed and the password sent unchanged.
     */
    suspend fun registerResult(
        name: String,
        email: String,
        password: String,
    ): PlatformApiResult<PlatformAuthSessionResult> {
        ensureConfigured()?.let { return it }
        return try {
            val response: HttpResponse =
                client.post("${baseUrl}/api/auth/sign-up/email") {
                    contentType(ContentType.Application.Json)
                    setBody(
                        AuthSignUpPayload(
                            name = name.trim(),
                            email = email.trim(),
                            password = password,
                        ),
                    )
                }
            val status = response.status.value

            // There is no special 401 or 403 branch here; every non-2xx status comes through this
            // block with a fixed message and code HTTP_ followed by the status.
            if (status !in 200..299) {
                val msg = when (status) {
                    409, 422 -> "Account with this email already exists."
                    else -> "Registration failed (HTTP $status)."
                }
                // Only 400, 409 and 422 count as INVALID_RESPONSE; every other error status,
                // including 401, 403 and 404, is reported as SERVER_ERROR. For example 409 gives
                // the duplicate-account message with INVALID_RESPONSE, and 404 gives "Registration
                // failed (HTTP 404)." with SERVER_ERROR.
                return PlatformApiResult.Failure(
                    category = if (status in listOf(400, 409, 422)) PlatformFailureCategory.INVALID_RESPONSE else PlatformFailureCategory.SERVER_ERROR,
                    message = msg,
                    httpStatus = status,
                    errorCode = "HTTP_$status",
                )
            }

            // Body decoding and token choice follow signInResult: the header token wins, then the
            // body token.
            val authDto = response.body<PlatformAuthResponseDto>()
            // The header token takes precedence over the one in the body.
            val bearerToken =
                response.headers["set-auth-token"]
                    ?: authDto.token

            if (bearerToken == null) {
                return PlatformApiResult.Failure(
                    category = PlatformFailureCategory.INVALID_RESPONSE,
                    message = "Registration succeeded without a Bearer token.",
                    httpStatus = status,
                    errorCode = "MISSING_AUTH_TOKEN",
                )
            }

            // If the profile cannot be loaded, build one from the auth response.
            val profile =
                when (val profileResult = fetchProfileResult(bearerToken)) {
                    is PlatformApiResult.Success -> profileResult.data
                    is PlatformApiResult.Failure ->
                        PlatformUserProfile(
                            id = authDto.user?.id ?: "",
                            name = authDto.user?.name ?: name.trim(),
                            email = authDto.user?.email ?: email.trim(),
                            emailVerified = authDto.user?.emailVerified ?: false,
                            role = authDto.user?.role ?: "user",
                        )
                }

            // When the follow-up profile request fails, the fallback profile takes the trimmed
            // name entered at registration, not an email prefix, when the reply has no user name.
            PlatformApiResult.Success(
                httpStatus = status,
                data =
                    PlatformAuthSessionResult(
                        bearerToken = bearerToken,
                        profile = profile,
                    ),
            )
        } catch (t: Throwable) {
            t.classifyThrowable()
        }
    }

    // Registers the device, maps the HTTP status and the JSON envelope into a
    // PlatformApiResult and classifies any thrown error as a failure.
    suspend fun registerDeviceResult(
        bearerToken: String,
        device: SyncDeviceMetadataPayload,
    ): PlatformApiResult<PlatformDeviceItem> {
        ensureConfigured()?.let { return it }
        // A blank token is rejected locally with a synthetic 401, so no device registration
        // request is sent.
        if (bearerToken.isBlank()) {
            return PlatformApiResult.Failure(
                category = PlatformFailureCategory.UNAUTHORIZED,
                errorCode = "MISSING_TOKEN",
                message = "Authentication required to register device.",
                httpStatus = 401,
            )
        }

        return try {
            // The device metadata object is serialized as the JSON body through content
            // negotiation, with the bearer token in the Authorization header.
            val response: HttpResponse = client.post("${baseUrl}/api/v1/me/devices") {
                header(HttpHeaders.Authorization, "Bearer $bearerToken")
                contentType(ContentType.Application.Json)
                setBody(device)
            }
            
            val status = response.status.value
            val bodyText = runCatching { response.bodyAsText() }.getOrDefault("")
            
            // The 2xx branch comes first here, then 401, then every other status; the ranges do
            // not overlap, so the order does not change the outcome.
            when (status) {
                in 200..299 -> {
                    // A body that is not a JSON object, including an empty or unreadable body,
                    // ends the call with MALFORMED_PAYLOAD.
                    val rawJson = runCatching { jsonParser.parseToJsonElement(bodyText).jsonObject }.getOrNull()
                    if (rawJson == null) {
                        return PlatformApiResult.Failure(
                            category = PlatformFailureCategory.INVALID_RESPONSE,
                            errorCode = "MALFORMED_PAYLOAD",
                            message = "Backend returned malformed JSON.",
                            httpStatus = status,
                        )
                    }

                    // Raw ok, data and error fields are kept for the case where the typed
                    // PlatformDeviceWrapper decode fails.
                    val okFlag = rawJson["ok"]?.jsonPrimitive?.booleanOrNull == true
                    val hasData = rawJson["data"] != null && rawJson["data"] !is JsonNull
                    val errorObj = rawJson["error"]?.let { runCatching { it.jsonObject }.getOrNull() }
                    val errorCode = errorObj?.get("code")?.jsonPrimitive?.contentOrNull
                    val errorMsg = errorObj?.get("message")?.jsonPrimitive?.contentOrNull

                    val decoder = runCatching {
                        val serializer = PlatformApiEnvelope.serializer(PlatformDeviceWrapper.serializer())
                        jsonParser.decodeFromString(serializer, bodyText)
                    }
                    val decoded = decoder.getOrNull()

                    // A failed decode with ok and data present is a schema mismatch that quotes
                    // the decoder's message; otherwise the backend's raw error, or
                    // MALFORMED_PAYLOAD, is reported.
                    if (decoded == null) {
                        return if (okFlag && hasData) {
                            val error = decoder.exceptionOrNull()
                            PlatformApiResult.Failure(
                                category = PlatformFailureCategory.INVALID_RESPONSE,
                                errorCode = "SCHEMA_MISMATCH",
                                message = "Backend response schema mismatch: ${error?.message ?: "Unable to deserialize response payload"}",
                                httpStatus = status,
                            )
                        } else {
                            PlatformApiResult.Failure(
                                category = PlatformFailureCategory.INVALID_RESPONSE,
                                errorCode = errorCode ?: "MALFORMED_PAYLOAD",
                                message = errorMsg ?: "Backend returned malformed JSON.",
                                httpStatus = status,
                            )
                        }
                    }

                    val wrapper = decoded.data
                    // An envelope with ok false or no wrapper fails with the decoded error, then
                    // the raw error, then INVALID_ENVELOPE.
                    if (!decoded.ok || wrapper == null) {
                        return PlatformApiResult.Failure(
                            category = PlatformFailureCategory.INVALID_RESPONSE,
                            errorCode = decoded.error?.code ?: errorCode ?: "INVALID_ENVELOPE",
                            message = decoded.error?.message ?: errorMsg ?: "Backend response envelope was unsuccessful or empty.",
                            httpStatus = status,
                        )
                    }
                    // When the wrapper has no device, a device item is built from the submitted
                    // metadata, so a successful registration without a device in the reply still
                    // returns the sent deviceId, name, platform and versions. Fields of the item
                    // that are not set here keep their constructor defaults.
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
                        // The explicit serializer argument selects the overload that takes a
                        // serializer; the type argument only restates its result type.
                        jsonParser.decodeFromString<PlatformApiEnvelope<PlatformDeviceWrapper>>(
                            PlatformApiEnvelope.serializer(PlatformDeviceWrapper.serializer()),
                            bodyText
                        )
                    }.getOrNull()
                    PlatformApiResult.Failure(
                        category = PlatformFailureCategory.UNAUTHORIZED,
                        errorCode = error?.error?.code ?: "AUTHENTICATION_EXPIRED",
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
                    // 5xx and 429 become SERVER_ERROR, other statuses INVALID_RESPONSE, with the
                    // backend's error code or HTTP_ followed by the status.
                    val category = when {
                        status >= 500 || status == 429 -> PlatformFailureCategory.SERVER_ERROR
                        else -> PlatformFailureCategory.INVALID_RESPONSE
                    }
                    PlatformApiResult.Failure(
                        category = category,
                        errorCode = error?.error?.code ?: "HTTP_$status",
                        message = error?.error?.message ?: "Backend returned HTTP $status.",
                        httpStatus = status,
                    )
                }
            }
        } catch (throwable: Throwable) {
            throwable.classifyThrowable()
        }
    }

    /**
     * Lists the signed-in user's devices; a blank token is answered locally with a synthetic 401,
     * and on success only the device list from the response object is returned.
     */
    suspend fun fetchDevicesResult(bearerToken: String): PlatformApiResult<out List<PlatformDeviceItem>> {
        ensureConfigured()?.let { return it }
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
            // One envelope serializer is built and shared by the 401 decode, the 2xx decode and
            // the error-status decode.
            val envelopeSerializer = PlatformApiEnvelope.serializer(PlatformDevicesListResponse.serializer())

            // The when yields a result for the whole list response object; the when after it
            // reduces a success to the list itself.
            val result: PlatformApiResult<PlatformDevicesListResponse> = when {
                status == 401 -> {
                    val fallback = runCatching { jsonParser.decodeFromString(envelopeSerializer, body) }.getOrNull()
                    PlatformApiResult.Failure(
                        PlatformFailureCategory.UNAUTHORIZED,
                        status,
                        fallback?.error?.code ?: "AUTHENTICATION_EXPIRED",
                        fallback?.error?.message ?: "Your session expired. Sign in again to continue.",
                    )
                }
                status in 200..299 -> {
                    val root = runCatching { jsonParser.parseToJsonElement(body).jsonObject }.getOrNull()
                    // A body that is not a JSON object gives MALFORMED_PAYLOAD without attempting
                    // the typed decode.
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
                        // When the typed decode fails, ok with data means a schema mismatch;
                        // otherwise the raw error code and message, or MALFORMED_PAYLOAD, are
                        // used.
                        if (envelope == null) {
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
                            // A decoded envelope succeeds only with ok true and non-null data;
                            // anything else fails with the decoded, then raw, then default error
                            // text.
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
                    // The condition is written the other way round from the other calls but groups
                    // the same statuses: below 500 and not 429 is INVALID_RESPONSE, the rest
                    // SERVER_ERROR.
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

            // The devices list is used unless empty, in which case items is returned instead; when
            // both are empty the result is a success with an empty list. Failures pass through
            // unchanged.
            when (result) {
                is PlatformApiResult.Failure -> result
                // Older backends return the list under "items" instead of "devices".
                is PlatformApiResult.Success -> PlatformApiResult.Success(
                    result.data.devices.ifEmpty { result.data.items },
                    result.httpStatus,
                )
            }
        } catch (throwable: Throwable) {
            throwable.classifyThrowable()
        }
    }

    /**
     * Sends the sync payload with PUT and returns the server's sync state; the payload defaults to
     * null and is passed to setBody as given.
     */
    suspend fun synchronizeStateResult(
        bearerToken: String,
        payload: CloudSyncRequestPayload? = null
    ): PlatformApiResult<CloudSyncStateResponse> {
        ensureConfigured()?.let { return it }
        // A blank token is rejected locally with a synthetic 401, so no sync request is sent.
        if (bearerToken.isBlank()) {
            return PlatformApiResult.Failure(
                category = PlatformFailureCategory.UNAUTHORIZED,
                httpStatus = 401,
                errorCode = "MISSING_TOKEN",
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
            val raw = runCatching { response.bodyAsText() }.getOrDefault("")
            // Statuses are mapped in the order 2xx, 401, then all others; the 2xx branch uses
            // early returns only for a body that is not a JSON object.
            when (statusCode) {
                in 200..299 -> {
                    val root = runCatching { jsonParser.parseToJsonElement(raw).jsonObject }.getOrNull()
                    if (root == null) {
                        return PlatformApiResult.Failure(
                            category = PlatformFailureCategory.INVALID_RESPONSE,
                            httpStatus = statusCode,
                            errorCode = "MALFORMED_PAYLOAD",
                            message = "Backend returned malformed JSON."
                        )
                    }
                    // Raw fields are read first so a failed typed decode can still report the backend's error.
                    val hasOk = root["ok"]?.jsonPrimitive?.booleanOrNull == true
                    // A "data" key holding JSON null counts as absent, the same as a missing key.
                    val hasData = root["data"].let { it != null && it !is JsonNull }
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
                    // The raw flags decide between SCHEMA_MISMATCH and the backend's own error
                    // when the typed CloudSyncStateResponse envelope cannot be decoded.
                    if (envelope == null) {
                        if (hasOk && hasData) {
                            val decodeError = typedEnvelope.exceptionOrNull()?.message ?: "Unable to deserialize response payload"
                            PlatformApiResult.Failure(
                                category = PlatformFailureCategory.INVALID_RESPONSE,
                                httpStatus = statusCode,
                                errorCode = "SCHEMA_MISMATCH",
                                message = "Backend response schema mismatch: $decodeError"
                            )
                        } else {
                            PlatformApiResult.Failure(
                                category = PlatformFailureCategory.INVALID_RESPONSE,
                                httpStatus = statusCode,
                                errorCode = rootErrorCode ?: "MALFORMED_PAYLOAD",
                                message = rootErrorMessage ?: "Backend returned malformed JSON."
                            )
                        }
                    } else {
                        val data = envelope.data
                        // ok false or missing data fails with the decoded error, then the raw
                        // error, then INVALID_ENVELOPE.
                        if (!envelope.ok || data == null) {
                            PlatformApiResult.Failure(
                                category = PlatformFailureCategory.INVALID_RESPONSE,
                                httpStatus = statusCode,
                                errorCode = envelope.error?.code ?: rootErrorCode ?: "INVALID_ENVELOPE",
                                message = envelope.error?.message ?: rootErrorMessage ?: "Backend response envelope was unsuccessful or empty."
                            )
                        } else {
                            PlatformApiResult.Success(data = data, httpStatus = statusCode)
                        }
                    }
                }
                401 -> {
                    // On 401 the envelope is decoded only to take its error code and message,
                    // falling back to AUTHENTICATION_EXPIRED.
                    val typedEnvelope = runCatching {
                        jsonParser.decodeFromString(
                            PlatformApiEnvelope.serializer(CloudSyncStateResponse.serializer()),
                            raw
                        )
                    }.getOrNull()
                    PlatformApiResult.Failure(
                        category = PlatformFailureCategory.UNAUTHORIZED,
                        httpStatus = statusCode,
                        errorCode = typedEnvelope?.error?.code ?: "AUTHENTICATION_EXPIRED",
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
                    // 5xx and 429 are SERVER_ERROR; any other status outside 2xx and not 401 is
                    // INVALID_RESPONSE.
                    val category = if (statusCode >= 500 || statusCode == 429) {
                        PlatformFailureCategory.SERVER_ERROR
                    } else {
                        PlatformFailureCategory.INVALID_RESPONSE
                    }
                    PlatformApiResult.Failure(
                        category = category,
                        httpStatus = statusCode,
                        errorCode = typedEnvelope?.error?.code ?: "HTTP_$statusCode",
                        message = typedEnvelope?.error?.message ?: "Backend returned HTTP $statusCode."
                    )
                }
            }
        } catch (throwable: Throwable) {
            throwable.classifyThrowable()
        }
    }

    /**
     * Reduces signInResult to the session or null, so callers lose the failure category, code and
     * message.
     */
    suspend fun signIn(email: String, password: String): PlatformAuthSessionResult? {
        return when (val result = signInResult(email, password)) {
            is PlatformApiResult.Success -> result.data
            is PlatformApiResult.Failure -> null
        }
    }

    /**
     * Reduces registerResult to the session or null; the failure details are dropped.
     */
    suspend fun register(name: String, email: String, password: String): PlatformAuthSessionResult? {
        return when (val result = registerResult(name, email, password)) {
            is PlatformApiResult.Success -> result.data
            is PlatformApiResult.Failure -> null
        }
    }

    /**
     * Returns false without sending anything when the URL is invalid or the token is blank. Any
     * exception thrown while posting becomes false, and any 2xx status counts as success without
     * reading the body.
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

        /**
         * Builds a full PlatformApiResult from the reply, then keeps only the data of a success;
         * every failure and every exception comes back as null, so callers cannot tell an error
         * status from a network problem.
         */
        suspend fun requestPasswordReset(email: String): PlatformPasswordResetResponse? {
            if (!urlValidation.isValid) return null
            return runCatching {
                // The trimmed email is the only input; no Authorization header is sent on this
                // request.
                val response = client.post("$baseUrl/api/v1/auth/password-reset") {
                    contentType(ContentType.Application.Json)
                    setBody(PasswordResetRequestPayload(email = email.trim()))
                }
                val statusCode = response.status.value
                // An unreadable body becomes an empty string, which fails parsing in every branch
                // and falls back to the fixed codes.
                val payload = runCatching { response.bodyAsText() }.getOrNull().orEmpty()
                when {
                    statusCode == 401 -> {
                        val envelope = runCatching {
                            jsonParser.decodeFromString(
                                PlatformApiEnvelope.serializer(PlatformPasswordResetResponse.serializer()),
                                payload,
                            )
                        }.getOrNull()
                        // Although this branch builds an UNAUTHORIZED failure, the getOrElse and
                        // let after the runCatching turn every failure into null.
                        PlatformApiResult.Failure(
                            category = PlatformFailureCategory.UNAUTHORIZED,
                            httpStatus = statusCode,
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
                        // 5xx and 429 are SERVER_ERROR, other error statuses INVALID_RESPONSE,
                        // before the whole result is reduced to null.
                        val category = if (statusCode >= 500 || statusCode == 429) {
                            PlatformFailureCategory.SERVER_ERROR
                        } else {
                            PlatformFailureCategory.INVALID_RESPONSE
                        }
                        PlatformApiResult.Failure(
                            category = category,
                            httpStatus = statusCode,
                            errorCode = envelope?.error?.code ?: "HTTP_$statusCode",
                            message = envelope?.error?.message ?: "Backend returned HTTP $statusCode.",
                        )
                    }
                    else -> {
                        val root = runCatching { jsonParser.parseToJsonElement(payload).jsonObject }.getOrNull()
                        // A body that is not a JSON object gives MALFORMED_PAYLOAD, which the
                        // caller sees only as null.
                        if (root == null) {
                            PlatformApiResult.Failure(
                                category = PlatformFailureCategory.INVALID_RESPONSE,
                                httpStatus = statusCode,
                                errorCode = "MALFORMED_PAYLOAD",
                                message = "Backend returned malformed JSON.",
                            )
                        } else {
                            // Raw envelope fields, used when the typed envelope cannot be decoded.
                            val ok = root["ok"]?.jsonPrimitive?.booleanOrNull == true
                            val hasData = root["data"] != null && root["data"] !is JsonNull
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

                            // A failed typed decode is split into SCHEMA_MISMATCH, when ok and
                            // data are present, or the backend's raw error otherwise; both end as
                            // null.
                            if (decoded == null) {
                                if (ok && hasData) {
                                    val resultCause = decodedResult.exceptionOrNull()
                                    val causeMessage = resultCause?.message ?: "Unable to deserialize response payload"
                                    PlatformApiResult.Failure(
                                        category = PlatformFailureCategory.INVALID_RESPONSE,
                                        httpStatus = statusCode,
                                        errorCode = "SCHEMA_MISMATCH",
                                        message = "Backend response schema mismatch: $causeMessage",
                                    )
                                } else {
                                    PlatformApiResult.Failure(
                                        category = PlatformFailureCategory.INVALID_RESPONSE,
                                        httpStatus = statusCode,
                                        errorCode = errorCode ?: "MALFORMED_PAYLOAD",
                                        message = errorMessage ?: "Backend returned malformed JSON.",
                                    )
                                }
                            } else if (!decoded.ok || decoded.data == null) {
                                // An envelope that is not ok or lacks data fails with the decoded,
                                // raw or default error text.
                                PlatformApiResult.Failure(
                                    category = PlatformFailureCategory.INVALID_RESPONSE,
                                    httpStatus = statusCode,
                                    errorCode = decoded.error?.code ?: errorCode ?: "INVALID_ENVELOPE",
                                    message = decoded.error?.message ?: errorMessage ?: "Backend response envelope was unsuccessful or empty.",
                                )
                            } else {
                                PlatformApiResult.Success(
                                    data = decoded.data,
                                    httpStatus = statusCode,
                                )
                            }
                        }
                    }
                }
            }.getOrElse {
                // The return inside getOrElse leaves requestPasswordReset itself with null when
                // the request or reading throws.
                return null
            }.let {
                // Only a success yields a value; every failure branch built above returns null
                // here.
                when (it) {
                    is PlatformApiResult.Success -> it.data
                    else -> null
                }
            }
        }

        /**
         * Sends the trimmed reset token and the new password unchanged; an invalid URL gives false
         * without sending anything.
         */
        suspend fun confirmPasswordReset(token: String, newPassword: String): Boolean {
            if (!urlValidation.isValid) return false
            return runCatching {
                val response = client.post("$baseUrl/api/v1/auth/password-reset") {
                    contentType(ContentType.Application.Json)
                    setBody(PasswordResetConfirmPayload(token = token.trim(), newPassword = newPassword))
                }
                // Any 2xx status counts as confirmed and the body is not read; any exception
                // during the request gives false.
                response.status.isSuccess()
            }.getOrElse {
                false
            }
        }

        /**
         * Reduces fetchProfileResult to the profile or null, including when the token is blank.
         */
        suspend fun fetchProfile(bearerToken: String): PlatformUserProfile? =
            when (val result = fetchProfileResult(bearerToken)) {
                is PlatformApiResult.Success -> result.data
                else -> null
            }

    /**
     * Returns false without sending when the URL is invalid or the token is blank; otherwise any
     * 2xx status is success and any exception becomes false.
     */
    suspend fun deleteAccount(bearerToken: String): Boolean {
        if (!urlValidation.isValid || bearerToken.isBlank()) return false
        return runCatching {
            client.delete("$baseUrl/api/v1/me") {
                header(HttpHeaders.Authorization, "Bearer $bearerToken")
            }.status.isSuccess()
        }.getOrDefault(false)
    }

    /**
     * Returns an empty list both when the user has no devices and when the call fails in any way.
     */
    suspend fun fetchDevices(bearerToken: String): List<PlatformDeviceItem> =
        (fetchDevicesResult(bearerToken) as? PlatformApiResult.Success)?.data ?: emptyList()

    /**
     * Reduces the bootstrap result, including its normalisation and validation checks, to the
     * response or null.
     */
    suspend fun fetchBootstrapConfiguration(
        platform: String,
        appVersion: String,
        deviceId: String? = null,
        bearerToken: String? = null,
    ): PlatformBootstrapResponse? =
        (fetchBootstrapConfigurationResult(platform, appVersion, deviceId, bearerToken) as? PlatformApiResult.Success)?.data

    /**
     * Lists providers without any Authorization header, optionally filtered by a non-blank
     * category. An invalid URL, a thrown request or any failed mapping gives an empty list; unlike
     * the result-returning calls, nothing here goes through classifyThrowable.
     */
    suspend fun fetchRemoteProviders(category: String? = null): List<RemoteProviderConfigItem> {
        if (!urlValidation.isValid) return emptyList()
        // The return inside getOrElse leaves the whole function with an empty list when sending
        // the request throws.
        val response = runCatching {
            client.get("$baseUrl/api/v1/providers") {
                category?.takeIf { it.isNotBlank() }?.let { parameter("category", it) }
            }
        }.getOrElse { return emptyList() }

        val status = response.status.value
        val rawBody = runCatching { response.bodyAsText() }.getOrDefault("")
        // The envelope is decoded once, before the status is examined, and that single result
        // serves the 401, error-status and 2xx branches alike.
        val parsed =
            runCatching {
                jsonParser.decodeFromString(
                    PlatformApiEnvelope.serializer(PlatformProvidersListResponse.serializer()),
                    rawBody,
                )
            }
        val envelope = parsed.getOrNull()

        // The status mapping builds a full result, but only a success's data survives. A null
        // providers list gives an empty list without falling back to items, so the items fallback
        // applies only when providers is present and empty.
        val result: PlatformApiResult<PlatformProvidersListResponse> = when {
            status == 401 -> PlatformApiResult.Failure(
                PlatformFailureCategory.UNAUTHORIZED,
                status,
                envelope?.error?.code ?: "AUTHENTICATION_EXPIRED",
                envelope?.error?.message ?: "Your session expired. Sign in again to continue.",
            )
            // 5xx and 429 become SERVER_ERROR, any other error status INVALID_RESPONSE, with the
            // envelope's error text when it decoded.
            status !in 200..299 -> PlatformApiResult.Failure(
                if (status >= 500 || status == 429) PlatformFailureCategory.SERVER_ERROR else PlatformFailureCategory.INVALID_RESPONSE,
                status,
                envelope?.error?.code ?: "HTTP_$status",
                envelope?.error?.message ?: "Backend returned HTTP $status.",
            )
            else -> {
                val jsonObject = runCatching { jsonParser.parseToJsonElement(rawBody).jsonObject }.getOrNull()
                if (jsonObject == null) {
                    PlatformApiResult.Failure(PlatformFailureCategory.INVALID_RESPONSE, status, "MALFORMED_PAYLOAD", "Backend returned malformed JSON.")
                } else {
                    // The as? casts make a non-primitive "ok", "code" or "message" read as null
                    // instead of throwing, so such a value counts as not ok or as a missing error
                    // field.
                    val ok = (jsonObject["ok"] as? JsonPrimitive)?.booleanOrNull == true
                    val hasData = jsonObject["data"].let { it != null && it !is JsonNull }
                    val errorObj = jsonObject["error"]?.let { runCatching { it.jsonObject }.getOrNull() }
                    val errorCode = (errorObj?.get("code") as? JsonPrimitive)?.contentOrNull
                    val errorMessage = (errorObj?.get("message") as? JsonPrimitive)?.contentOrNull
                    // Conditions are tried in order: a failed decode of an ok payload with data is
                    // SCHEMA_MISMATCH, any other failed decode uses the raw error, a decoded
                    // envelope with ok and data succeeds, and everything else is an envelope
                    // failure.
                    when {
                        // A successful payload that still fails to decode points to a schema change.
                        envelope == null && ok && hasData -> PlatformApiResult.Failure(
                            PlatformFailureCategory.INVALID_RESPONSE,
                            status,
                            "SCHEMA_MISMATCH",
                            "Backend response schema mismatch: ${parsed.exceptionOrNull()?.message ?: "Unable to deserialize response payload"}",
                        )
                        envelope == null -> PlatformApiResult.Failure(
                            PlatformFailureCategory.INVALID_RESPONSE,
                            status,
                            errorCode ?: "MALFORMED_PAYLOAD",
                            errorMessage ?: "Backend returned malformed JSON.",
                        )
                        envelope.ok && envelope.data != null -> PlatformApiResult.Success(envelope.data, status)
                        else -> PlatformApiResult.Failure(
                            PlatformFailureCategory.INVALID_RESPONSE,
                            status,
                            envelope.error?.code ?: errorCode ?: "INVALID_ENVELOPE",
                            envelope.error?.message ?: errorMessage ?: "Backend response envelope was unsuccessful or empty.",
                        )
                    }
                }
            }
        }

        // An empty providers list falls back to the items list.
        return (result as? PlatformApiResult.Success)?.data
            ?.let { it.providers?.ifEmpty { it.items } }
            ?: emptyList()
    }

    /**
     * Posts an interaction for one announcement; a blank announcementId or invalid URL returns
     * false without sending anything.
     */
    suspend fun recordAnnouncementInteraction(
        bearerToken: String?,
        announcementId: String,
        action: String?,
        platform: String,
        appVersion: String,
        deviceId: String?
    ): Boolean {
        if (!urlValidation.isValid || announcementId.isBlank()) return false
        return try {
            val response = client.post(baseUrl + "/api/v1/announcements") {
                // The Authorization header and device header are sent only for non-blank values,
                // while platform and app version headers are always sent.
                if (!bearerToken.isNullOrBlank()) header(HttpHeaders.Authorization, "Bearer $bearerToken")
                header("X-CyriNix-Platform", platform)
                header("X-CyriNix-App-Version", appVersion)
                if (!deviceId.isNullOrBlank()) header("X-CyriNix-Device-Id", deviceId)
                contentType(ContentType.Application.Json)
                // The payload is built from the arguments by position, so the argument order must
                // match the constructor order of AnnouncementInteractionPayload.
                setBody(AnnouncementInteractionPayload(announcementId, action, platform, appVersion, deviceId))
            }
            // Any 2xx status counts as recorded and the body is not read; any thrown exception
            // gives false.
            response.status.isSuccess()
        } catch (_: Throwable) { false }
    }

    /**
     * Fetches announcements for a platform, optionally narrowed by app version and device; an
     * invalid URL or any failure gives an empty list.
     */
    suspend fun fetchAnnouncements(
        platform: String,
        appVersion: String?,
        deviceId: String?,
        bearerToken: String?
    ): List<PlatformAnnouncementItem> {
        if (!urlValidation.isValid) return emptyList()
        return try {
            val response = client.get(baseUrl + "/api/v1/announcements") {
                // platform is always sent as both query parameter and header; appVersion and
                // deviceId are added to both only when non-blank.
                parameter("platform", platform)
                header("X-CyriNix-Platform", platform)
                if (!appVersion.isNullOrBlank()) {
                    parameter("appVersion", appVersion)
                    header("X-CyriNix-App-Version", appVersion)
                }
                if (!deviceId.isNullOrBlank()) {
                    parameter("deviceId", deviceId)
                    header("X-CyriNix-Device-Id", deviceId)
                }
                // A null or blank token sends no Authorization header, so anonymous requests are
                // possible.
                if (!bearerToken.isNullOrBlank()) header(HttpHeaders.Authorization, "Bearer $bearerToken")
            }
            val status = response.status.value
            val body = runCatching { response.bodyAsText() }.getOrDefault("")
            // The mapped result is used only to pick the list; every failure category ends as an
            // empty list.
            val result: PlatformApiResult<PlatformAnnouncementsListResponse> = when {
                status == 401 -> {
                    val envelope = runCatching {
                        jsonParser.decodeFromString<PlatformApiEnvelope<PlatformAnnouncementsListResponse>>(body)
                    }.getOrNull()
                    PlatformApiResult.Failure(
                        PlatformFailureCategory.UNAUTHORIZED,
                        status,
                        envelope?.error?.code ?: "AUTHENTICATION_EXPIRED",
                        envelope?.error?.message ?: "Your session expired. Sign in again to continue."
                    )
                }
                // 200 until 300 covers the same statuses as 200..299 in the other calls.
                status !in 200 until 300 -> {
                    val envelope = runCatching {
                        jsonParser.decodeFromString<PlatformApiEnvelope<PlatformAnnouncementsListResponse>>(body)
                    }.getOrNull()
                    // Below 500 and not 429 is INVALID_RESPONSE, otherwise SERVER_ERROR; the
                    // category is discarded when the result is reduced to a list.
                    val category = if (status < 500 && status != 429) {
                        PlatformFailureCategory.INVALID_RESPONSE
                    } else {
                        PlatformFailureCategory.SERVER_ERROR
                    }
                    PlatformApiResult.Failure(
                        category,
                        status,
                        envelope?.error?.code ?: "HTTP_$status",
                        envelope?.error?.message ?: "Backend returned HTTP $status."
                    )
                }
                else -> {
                    val root = runCatching { jsonParser.parseToJsonElement(body).jsonObject }.getOrNull()
                    if (root == null) {
                        PlatformApiResult.Failure(
                            PlatformFailureCategory.INVALID_RESPONSE,
                            status,
                            "MALFORMED_PAYLOAD",
                            "Backend returned malformed JSON."
                        )
                    } else {
                        // Raw envelope fields, used when typed decoding fails or the envelope is unsuccessful
                        val ok = root["ok"]?.jsonPrimitive?.booleanOrNull == true
                        val dataElement = root["data"]
                        val hasData = dataElement != null && dataElement !is JsonNull
                        val errorObject = root["error"]?.let { runCatching { it.jsonObject }.getOrNull() }
                        val errorCode = errorObject?.get("code")?.jsonPrimitive?.contentOrNull
                        val errorMessage = errorObject?.get("message")?.jsonPrimitive?.contentOrNull
                        val decoded = runCatching {
                            jsonParser.decodeFromString<PlatformApiEnvelope<PlatformAnnouncementsListResponse>>(body)
                        }
                        val envelope = decoded.getOrNull()
                        // A failed decode splits into SCHEMA_MISMATCH when ok and data are
                        // present, or the raw error otherwise.
                        if (envelope == null) {
                            if (ok && hasData) {
                                val reason = decoded.exceptionOrNull()?.message
                                    ?: "Unable to deserialize response payload"
                                PlatformApiResult.Failure(
                                    PlatformFailureCategory.INVALID_RESPONSE,
                                    status,
                                    "SCHEMA_MISMATCH",
                                    "Backend response schema mismatch: $reason"
                                )
                            } else {
                                PlatformApiResult.Failure(
                                    PlatformFailureCategory.INVALID_RESPONSE,
                                    status,
                                    errorCode ?: "MALFORMED_PAYLOAD",
                                    errorMessage ?: "Backend returned malformed JSON."
                                )
                            }
                        } else {
                            val data = envelope.data
                            // A decoded envelope succeeds only when ok is true and data is
                            // present.
                            if (envelope.ok && data != null) {
                                PlatformApiResult.Success(data, status)
                            } else {
                                PlatformApiResult.Failure(
                                    PlatformFailureCategory.INVALID_RESPONSE,
                                    status,
                                    envelope.error?.code ?: errorCode ?: "INVALID_ENVELOPE",
                                    envelope.error?.message ?: errorMessage
                                        ?: "Backend response envelope was unsuccessful or empty."
                                )
                            }
                        }
                    }
                }
            }
            // Besides the empty-list fallback to items, a null announcements list gives an empty
            // list without looking at items.
            val data = if (result is PlatformApiResult.Success) result.data else null
            // An empty announcements list falls back to the items list
            data?.let { it.announcements?.ifEmpty { it.items } } ?: emptyList()
        } catch (_: Throwable) {
            // Any exception, from the request or from reading, ends as an empty list.
            emptyList()
        }
    }

    /**
     * Update the authenticated user's profile.
     */
    suspend fun updateProfileResult(
        bearerToken: String,
        name: String?,
        image: String?,
        email: String?,
    ): PlatformApiResult<PlatformUserProfile> {
        // A bad URL returns the configuration failure before the token check, so a misconfigured
        // build never reports MISSING_TOKEN.
        ensureConfigured()?.let { return it }

        if (bearerToken.isBlank()) {
            return PlatformApiResult.Failure(
                category = PlatformFailureCategory.UNAUTHORIZED,
                errorCode = "MISSING_TOKEN",
                message = "Authentication token is missing.",
                httpStatus = 401,
            )
        }

        return try {
            // The method is set to PATCH inside the builder; setting it after the body does not
            // matter, since the builder is applied before the request is sent.
            val response = client.request {
                this.url("$baseUrl/api/v1/me")
                this.header(HttpHeaders.Authorization, "Bearer $bearerToken")
                contentType(ContentType.Application.Json)
                // name, image and email are passed to the payload in that order, and null
                // arguments are passed through unchanged.
                setBody(ProfileUpdatePayload(name, image, email))
                method = HttpMethod.Patch
            }

            val statusCode = response.status.value
            val rawText = runCatching { response.bodyAsText() }.getOrDefault("")

            // First try the reply as a wrapped user ({ "user": ... }).
            val wrapped: PlatformApiResult<PlatformUserProfileWrapper> = when {
                statusCode == 401 -> {
                    val envelope = runCatching {
                        jsonParser.decodeFromString(
                            PlatformApiEnvelope.serializer(PlatformUserProfileWrapper.serializer()),
                            rawText,
                        )
                    }.getOrNull()

                    PlatformApiResult.Failure(
                        category = PlatformFailureCategory.UNAUTHORIZED,
                        errorCode = envelope?.error?.code ?: "AUTHENTICATION_EXPIRED",
                        message = envelope?.error?.message
                            ?: "Your session expired. Sign in again to continue.",
                        httpStatus = statusCode,
                    )
                }

                // 5xx and 429 are SERVER_ERROR, other error statuses INVALID_RESPONSE, with the
                // envelope's error text when present.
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
                        errorCode = envelope?.error?.code ?: "HTTP_$statusCode",
                        message = envelope?.error?.message
                            ?: "Backend returned HTTP $statusCode.",
                        httpStatus = statusCode,
                    )
                }

                else -> {
                    val parsed = runCatching {
                        // The as cast throws for a body that is valid JSON but not an object, and
                        // runCatching turns that into null and MALFORMED_PAYLOAD.
                        jsonParser.parseToJsonElement(rawText) as JsonObject
                    }.getOrNull()

                    if (parsed == null) {
                        PlatformApiResult.Failure(
                            PlatformFailureCategory.INVALID_RESPONSE,
                            statusCode,
                            "MALFORMED_PAYLOAD",
                            "Backend returned malformed JSON.",
                        )
                    } else {
                        val isOk = parsed["ok"]?.jsonPrimitive?.booleanOrNull == true
                        val dataElement = parsed["data"]
                        val hasData = dataElement != null && dataElement !is JsonNull
                        // as? makes an "error" value that is not an object read as null, so its
                        // code and message are absent.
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

                        // A failed wrapper decode is SCHEMA_MISMATCH when ok and data are present,
                        // otherwise the backend's raw error or MALFORMED_PAYLOAD.
                        if (stdEnvelope == null) {
                            if (isOk && hasData) {
                                PlatformApiResult.Failure(
                                    category = PlatformFailureCategory.INVALID_RESPONSE,
                                    errorCode = "SCHEMA_MISMATCH",
                                    message = "Backend response schema mismatch: " +
                                        (decoded.exceptionOrNull()?.message
                                            ?: "Unable to deserialize response payload"),
                                    httpStatus = statusCode,
                                )
                            } else {
                                PlatformApiResult.Failure(
                                    category = PlatformFailureCategory.INVALID_RESPONSE,
                                    errorCode = errCode ?: "MALFORMED_PAYLOAD",
                                    message = errMsg ?: "Backend returned malformed JSON.",
                                    httpStatus = statusCode,
                                )
                            }
                        } else {
                            val data = stdEnvelope.data
                            if (stdEnvelope.ok && data != null) {
                                PlatformApiResult.Success(
                                    data = data,
                                    httpStatus = statusCode,
                                )
                            } else {
                                PlatformApiResult.Failure(
                                    category = PlatformFailureCategory.INVALID_RESPONSE,
                                    errorCode = stdEnvelope.error?.code ?: errCode ?: "INVALID_ENVELOPE",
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

            // A failure returns at once and a wrapper with a user returns that user; only a
            // successful wrapper without a user falls through to the second pass.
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
            // The same response is used again: its status is read again and its body read again
            // inside runCatching, then the whole mapping runs against an envelope whose data is a
            // bare PlatformUserProfile.
            val fallbackText = runCatching { response.bodyAsText() }.getOrDefault("")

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
                        errorCode = envelope?.error?.code ?: "AUTHENTICATION_EXPIRED",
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
                        errorCode = envelope?.error?.code ?: "HTTP_$fallbackStatus",
                        message = envelope?.error?.message
                            ?: "Backend returned HTTP $fallbackStatus.",
                        httpStatus = fallbackStatus,
                    )
                }

                else -> {
                    val parsed = runCatching {
                        jsonParser.parseToJsonElement(fallbackText) as JsonObject
                    }.getOrNull()

                    // A second-pass body that is not a JSON object gives MALFORMED_PAYLOAD with
                    // the response status.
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

                        // As in the first pass, a failed typed decode is SCHEMA_MISMATCH when ok
                        // and data are present, otherwise the backend's raw error text.
                        if (stdEnvelope == null) {
                            if (isOk && hasData) {
                                PlatformApiResult.Failure(
                                    category = PlatformFailureCategory.INVALID_RESPONSE,
                                    errorCode = "SCHEMA_MISMATCH",
                                    message = "Backend response schema mismatch: " +
                                        (decoded.exceptionOrNull()?.message
                                            ?: "Unable to deserialize response payload"),
                                    httpStatus = fallbackStatus,
                                )
                            } else {
                                PlatformApiResult.Failure(
                                    category = PlatformFailureCategory.INVALID_RESPONSE,
                                    errorCode = errCode ?: "MALFORMED_PAYLOAD",
                                    message = errMsg ?: "Backend returned malformed JSON.",
                                    httpStatus = fallbackStatus,
                                )
                            }
                        } else {
                            val data = stdEnvelope.data
                            // A decoded bare profile with ok true is the final success; otherwise
                            // the decoded, raw or default error text is used.
                            if (stdEnvelope.ok && data != null) {
                                PlatformApiResult.Success(
                                    data = data,
                                    httpStatus = fallbackStatus,
                                )
                            } else {
                                PlatformApiResult.Failure(
                                    category = PlatformFailureCategory.INVALID_RESPONSE,
                                    errorCode = stdEnvelope.error?.code ?: errCode ?: "INVALID_ENVELOPE",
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
            // Exceptions from the request or from either pass are mapped by classifyThrowable.
            t.classifyThrowable()
        }
    }

    // Checks that the client is configured and the token is present, sends the password change
    // request and maps the reply to a result.
    suspend fun changePasswordResult(
        bearerToken: String,
        currentPassword: String,
        newPassword: String,
        revokeOtherSessions: Boolean = true
    ): PlatformApiResult<PlatformChangePasswordResponse> {
        // revokeOtherSessions defaults to true, so callers that omit it ask the backend to end the
        // user's other sessions along with changing the password.
        ensureConfigured()?.let { return it }
        if (bearerToken.isBlank()) {
            return PlatformApiResult.Failure(
                category = PlatformFailureCategory.UNAUTHORIZED,
                httpStatus = 401,
                errorCode = "MISSING_TOKEN",
                message = "Authentication required."
            )
        }

        // Sending has its own try, so a connection or timeout failure returns a classified failure
        // at once.
        val response = try {
            client.post("${baseUrl}/api/v1/me/password") {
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
            return t.classifyThrowable()
        }

        // The status read is also wrapped, and a throw here returns a classified failure before
        // the body is touched.
        val statusCode = try {
            response.status.value
        } catch (t: Throwable) {
            return t.classifyThrowable()
        }
        // An unreadable body becomes an empty string and fails parsing in the branches below.
        val responseText = runCatching { response.bodyAsText() }.getOrDefault("")
        // These two defaults are used only when the typed decode fails and the body does not look
        // like an ok envelope with data.
        val fallbackMessage = "Backend returned malformed JSON."
        val fallbackCode = "MALFORMED_PAYLOAD"

        return try {
            when {
                statusCode == 401 -> {
                    val envelope = runCatching {
                        jsonParser.decodeFromString(
                            PlatformApiEnvelope.serializer(PlatformChangePasswordResponse.serializer()),
                            responseText
                        )
                    }.getOrNull()
                    PlatformApiResult.Failure(
                        category = PlatformFailureCategory.UNAUTHORIZED,
                        httpStatus = statusCode,
                        errorCode = envelope?.error?.code ?: "AUTHENTICATION_EXPIRED",
                        message = envelope?.error?.message ?: "Your session expired. Sign in again to continue."
                    )
                }

                statusCode in 200..299 -> {
                    val root = runCatching {
                        jsonParser.parseToJsonElement(responseText).jsonObject
                    }.getOrNull() ?: return PlatformApiResult.Failure(
                        category = PlatformFailureCategory.INVALID_RESPONSE,
                        httpStatus = statusCode,
                        errorCode = "MALFORMED_PAYLOAD",
                        message = "Backend returned malformed JSON."
                    )
                    // true only when "ok" is true and "data" is present and not null; this single
                    // flag chooses between SCHEMA_MISMATCH and the backend's error text below.
                    val looksLikeEnvelope = root["ok"]?.jsonPrimitive?.booleanOrNull == true && root["data"].let { it != null && it !is JsonNull }
                    val backendErrorObj = root["error"]?.let { runCatching { it.jsonObject }.getOrNull() }
                    // Declared as var because the envelope-failure branch below reassigns both
                    // values with their full fallback chain.
                    var backendCode = backendErrorObj?.get("code")?.jsonPrimitive?.contentOrNull
                    var backendMessage = backendErrorObj?.get("message")?.jsonPrimitive?.contentOrNull

                    val envelopeResult = runCatching {
                        jsonParser.decodeFromString(
                            PlatformApiEnvelope.serializer(PlatformChangePasswordResponse.serializer()),
                            responseText
                        )
                    }
                    // The elvis returns from the function in both branches, so envelope is decoded
                    // below this point.
                    val envelope = envelopeResult.getOrNull() ?: return if (looksLikeEnvelope) {
                        val err = envelopeResult.exceptionOrNull()
                        PlatformApiResult.Failure(
                            category = PlatformFailureCategory.INVALID_RESPONSE,
                            httpStatus = statusCode,
                            errorCode = "SCHEMA_MISMATCH",
                            message = "Backend response schema mismatch: ${err?.message ?: "Unable to deserialize response payload"}"
                        )
                    } else {
                        PlatformApiResult.Failure(
                            category = PlatformFailureCategory.INVALID_RESPONSE,
                            httpStatus = statusCode,
                            errorCode = backendCode ?: fallbackCode,
                            message = backendMessage ?: fallbackMessage
                        )
                    }

                    val data = envelope.data
                    if (!envelope.ok || data == null) {
                        // The decoded error wins over the raw error field, and INVALID_ENVELOPE or
                        // the fixed message apply only when both are absent.
                        backendCode = envelope.error?.code ?: backendCode ?: "INVALID_ENVELOPE"
                        backendMessage = envelope.error?.message ?: backendMessage ?: "Backend response envelope was unsuccessful or empty."
                        return PlatformApiResult.Failure(
                            category = PlatformFailureCategory.INVALID_RESPONSE,
                            httpStatus = statusCode,
                            errorCode = backendCode,
                            message = backendMessage
                        )
                    }
                    PlatformApiResult.Success(data = data, httpStatus = statusCode)
                }

                else -> {
                    val envelope = runCatching {
                        jsonParser.decodeFromString(
                            PlatformApiEnvelope.serializer(PlatformChangePasswordResponse.serializer()),
                            responseText
                        )
                    }.getOrNull()
                    // Below 500 and not 429 is INVALID_RESPONSE, the rest SERVER_ERROR, with the
                    // envelope's error text when it decoded.
                    val category = if (statusCode < 500 && statusCode != 429) {
                        PlatformFailureCategory.INVALID_RESPONSE
                    } else {
                        PlatformFailureCategory.SERVER_ERROR
                    }
                    PlatformApiResult.Failure(
                        category = category,
                        httpStatus = statusCode,
                        errorCode = envelope?.error?.code ?: "HTTP_$statusCode",
                        message = envelope?.error?.message ?: "Backend returned HTTP $statusCode."
                    )
                }
            }
        } catch (t: Throwable) {
            t.classifyThrowable()
        }
    }

    // Fetches the signed-in user's sessions and maps the HTTP outcome to a result.
    suspend fun fetchSessionsResult(bearerToken: String): PlatformApiResult<List<PlatformSessionItem>> {
        // A bad URL returns the configuration failure; a blank token is then answered locally with
        // a synthetic 401 and MISSING_TOKEN.
        ensureConfigured()?.let { return it }
        if (bearerToken.isBlank()) {
            return PlatformApiResult.Failure(
                category = PlatformFailureCategory.UNAUTHORIZED,
                httpStatus = 401,
                errorCode = "MISSING_TOKEN",
                message = "Authentication required."
            )
        }

        // The response and its status are captured together so a throw while sending or reading
        // the status is handled in one place.
        val responseResult = runCatching {
            client.get("${baseUrl}/api/v1/me/sessions") {
                header(HttpHeaders.Authorization, "Bearer $bearerToken")
            }.let { it to it.status.value }
        }
        // getOrElse returns a classified failure; runCatching also catches cancellation, but
        // classifyThrowable rethrows it, so cancellation still reaches the caller.
        val (response, statusCode) = responseResult.getOrElse { return it.classifyThrowable() }
        val bodyString = runCatching { response.bodyAsText() }.getOrDefault("")
        // The explicit type argument lets the Failure and Success branches of the when unify as a
        // result holding a session list.
        return runCatching<PlatformApiResult<List<PlatformSessionItem>>> {
            when {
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
                // 5xx and 429 are SERVER_ERROR, other error statuses INVALID_RESPONSE, with the
                // envelope's error text when present.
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
                        val okField = root["ok"]?.jsonPrimitive?.booleanOrNull == true
                        val dataField = root["data"]
                        val hasData = dataField != null && dataField !is JsonNull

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

                        // A failed typed decode is SCHEMA_MISMATCH when ok and data are present;
                        // otherwise the backend's raw error code and message, or
                        // MALFORMED_PAYLOAD, are used.
                        if (envelope == null) {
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
                            // If both sessions and items are empty the result is a success with an
                            // empty list, not a failure.
                            PlatformApiResult.Success(sessionsList, statusCode)
                        } else {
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
            // Anything thrown while mapping the body is classified here, with cancellation
            // rethrown.
            it.classifyThrowable()
        }
    }

    /**
     * Revokes the signed-in user's sessions for [scope], limited to [sessionId] when one is given,
     * and maps the HTTP response or any thrown failure onto a [PlatformApiResult].
     */
    suspend fun revokeSessionsResult(
        bearerToken: String,
        sessionId: String?,
        scope: String
    ): PlatformApiResult<PlatformSessionRevokeResponse> = runCatching {
        // The whole body runs inside an inline runCatching, so each return here leaves
        // revokeSessionsResult itself, and any exception thrown by the steps below, the request
        // included, goes to the getOrElse at the end.
        ensureConfigured()?.let { return it }
        if (bearerToken.isBlank()) {
            return PlatformApiResult.Failure(
                category = PlatformFailureCategory.UNAUTHORIZED,
                httpStatus = 401,
                errorCode = "MISSING_TOKEN",
                message = "Authentication required."
            )
        }

        val response = client.delete("${baseUrl}/api/v1/me/sessions") {
            header(HttpHeaders.Authorization, "Bearer $bearerToken")
            // scope is always sent as a query parameter; sessionId is added only when non-blank,
            // so a blank sessionId sends a revoke request for the scope alone.
            parameter("scope", scope)
            sessionId?.takeIf { it.isNotBlank() }?.let { parameter("sessionId", it) }
        }
        // An unreadable body is treated as empty.
        val body = runCatching { response.bodyAsText() }.getOrDefault("")
        // On 401 only the envelope's error is kept, falling back to AUTHENTICATION_EXPIRED and the
        // fixed message.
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
                message = error?.message ?: "Your session expired. Sign in again to continue."
            )
        }

        if (response.status.value !in 200..299) {
            val error = runCatching {
                jsonParser.decodeFromString(
                    PlatformApiEnvelope.serializer(PlatformSessionRevokeResponse.serializer()),
                    body,
                )
            }.getOrNull()?.error
            // 429 and 5xx are SERVER_ERROR; other error statuses are INVALID_RESPONSE with HTTP_
            // followed by the status unless the body has its own code.
            val category = when {
                response.status.value == 429 || response.status.value >= 500 -> PlatformFailureCategory.SERVER_ERROR
                else -> PlatformFailureCategory.INVALID_RESPONSE
            }
            return PlatformApiResult.Failure(
                category = category,
                httpStatus = response.status.value,
                errorCode = error?.code ?: "HTTP_${response.status.value}",
                message = error?.message ?: "Backend returned HTTP ${response.status.value}."
            )
        }

        // getOrElse returns from the function with MALFORMED_PAYLOAD when the body is not a JSON
        // object.
        val rawRoot = runCatching { jsonParser.parseToJsonElement(body).jsonObject }.getOrElse {
            return PlatformApiResult.Failure(
                category = PlatformFailureCategory.INVALID_RESPONSE,
                httpStatus = response.status.value,
                errorCode = "MALFORMED_PAYLOAD",
                message = "Backend returned malformed JSON."
            )
        }

        val okParsed = rawRoot["ok"]?.jsonPrimitive?.booleanOrNull == true
        val hasData = rawRoot["data"] != null && rawRoot["data"] !is JsonNull
        val rawError = rawRoot["error"]?.let { element -> runCatching { element.jsonObject }.getOrNull() }
        val rawCode = rawError?.get("code")?.jsonPrimitive?.contentOrNull
        val rawMessage = rawError?.get("message")?.jsonPrimitive?.contentOrNull
        // Only the decoded value is kept here, not the Result, so the exception message is not
        // available from this decode.
        val payload = runCatching {
            jsonParser.decodeFromString(
                PlatformApiEnvelope.serializer(PlatformSessionRevokeResponse.serializer()),
                body,
            )
        }.getOrNull()

        if (payload == null) {
            if (okParsed && hasData) {
                // To quote the decoder's message, the body is decoded a second time inside the
                // message and that attempt's exception message is used, with a fixed text when it
                // is null.
                return PlatformApiResult.Failure(
                    category = PlatformFailureCategory.INVALID_RESPONSE,
                    httpStatus = response.status.value,
                    errorCode = "SCHEMA_MISMATCH",
                    message = "Backend response schema mismatch: ${runCatching {
                        jsonParser.decodeFromString(
                            PlatformApiEnvelope.serializer(PlatformSessionRevokeResponse.serializer()),
                            body
                        )
                    }.exceptionOrNull()?.message ?: "Unable to deserialize response payload"}"
                )
            }
            return PlatformApiResult.Failure(
                category = PlatformFailureCategory.INVALID_RESPONSE,
                httpStatus = response.status.value,
                errorCode = rawCode ?: "MALFORMED_PAYLOAD",
                message = rawMessage ?: "Backend returned malformed JSON."
            )
        }

        // An envelope with ok false or null data fails with the decoded error, then the raw error,
        // then INVALID_ENVELOPE.
        if (!payload.ok || payload.data == null) {
            return PlatformApiResult.Failure(
                category = PlatformFailureCategory.INVALID_RESPONSE,
                httpStatus = response.status.value,
                errorCode = payload.error?.code ?: rawCode ?: "INVALID_ENVELOPE",
                message = payload.error?.message
                    ?: rawMessage
                    ?: "Backend response envelope was unsuccessful or empty."
            )
        }

        // Success returns the revoke response with the reply's status; the getOrElse after the
        // runCatching maps any thrown exception with classifyThrowable.
        PlatformApiResult.Success(
            data = payload.data,
            httpStatus = response.status.value
        )
    }.getOrElse { throwable ->
        throwable.classifyThrowable()
    }

    // Checks configuration and the token, calls the server, and maps the response status and body
    // onto a PlatformApiResult.
    suspend fun fetchPreferencesResult(bearerToken: String): PlatformApiResult<SyncUserPreferencesPayload> {
        // Checks run in the same order as the other authenticated calls: configuration first, then
        // a blank token gives a synthetic 401.
        ensureConfigured()?.let { return it }
        if (bearerToken.isBlank()) {
            return PlatformApiResult.Failure(
                category = PlatformFailureCategory.UNAUTHORIZED,
                httpStatus = 401,
                errorCode = "MISSING_TOKEN",
                message = "Authentication required.",
            )
        }

        // Maps a status code and raw body onto a result, reading the body as an envelope around `serializer`.
        fun <T> toResult(status: Int, rawBody: String, serializer: KSerializer<T>): PlatformApiResult<T> = when {
            // This local helper is generic over the data serializer so the same status and
            // envelope mapping serves both the wrapper shape and the bare preferences shape.
            status == 401 -> {
                val parsed = runCatching {
                    jsonParser.decodeFromString(PlatformApiEnvelope.serializer(serializer), rawBody)
                }.getOrNull()
                PlatformApiResult.Failure(
                    category = PlatformFailureCategory.UNAUTHORIZED,
                    httpStatus = status,
                    errorCode = parsed?.error?.code ?: "AUTHENTICATION_EXPIRED",
                    message = parsed?.error?.message ?: "Your session expired. Sign in again to continue.",
                )
            }

            // 5xx and 429 are SERVER_ERROR, any other error status INVALID_RESPONSE.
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
                    errorCode = envelope?.error?.code ?: "HTTP_$status",
                    message = envelope?.error?.message ?: "Backend returned HTTP $status.",
                )
            }

            else -> {
                val jsonObject = runCatching { jsonParser.parseToJsonElement(rawBody).jsonObject }.getOrNull()
                // Only a JSON object body goes on to the raw-field and typed-decode steps;
                // anything else is MALFORMED_PAYLOAD.
                if (jsonObject != null) {
                    val okStatus = jsonObject["ok"]?.jsonPrimitive?.booleanOrNull == true
                    val dataObj = jsonObject["data"]
                    val hasData = dataObj != null && dataObj !is JsonNull

                    val errObj = jsonObject["error"]?.let { runCatching { it.jsonObject }.getOrNull() }
                    val errorCodeStr = errObj?.get("code")?.jsonPrimitive?.contentOrNull
                    val errorMsgStr = errObj?.get("message")?.jsonPrimitive?.contentOrNull

                    val deserialized = runCatching {
                        jsonParser.decodeFromString(PlatformApiEnvelope.serializer(serializer), rawBody)
                    }

                    val envelope = deserialized.getOrNull()
                    // A failed typed decode is SCHEMA_MISMATCH when ok and data are present,
                    // otherwise the raw error or MALFORMED_PAYLOAD.
                    if (envelope == null) {
                        if (okStatus && hasData) {
                            val deserError = deserialized.exceptionOrNull()?.message ?: "Unable to deserialize response payload"
                            PlatformApiResult.Failure(
                                category = PlatformFailureCategory.INVALID_RESPONSE,
                                httpStatus = status,
                                errorCode = "SCHEMA_MISMATCH",
                                message = "Backend response schema mismatch: $deserError",
                            )
                        } else {
                            PlatformApiResult.Failure(
                                category = PlatformFailureCategory.INVALID_RESPONSE,
                                httpStatus = status,
                                errorCode = errorCodeStr ?: "MALFORMED_PAYLOAD",
                                message = errorMsgStr ?: "Backend returned malformed JSON.",
                            )
                        }
                    } else {
                        val data = envelope.data
                        if (envelope.ok && data != null) {
                            PlatformApiResult.Success(data = data, httpStatus = status)
                        } else {
                            PlatformApiResult.Failure(
                                category = PlatformFailureCategory.INVALID_RESPONSE,
                                httpStatus = status,
                                errorCode = envelope.error?.code ?: errorCodeStr ?: "INVALID_ENVELOPE",
                                message = envelope.error?.message ?: errorMsgStr ?: "Backend response envelope was unsuccessful or empty.",
                            )
                        }
                    }
                } else {
                    PlatformApiResult.Failure(
                        category = PlatformFailureCategory.INVALID_RESPONSE,
                        httpStatus = status,
                        errorCode = "MALFORMED_PAYLOAD",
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
            val rawBody = runCatching { response.bodyAsText() }.getOrDefault("")
            // First pass: the body is read as an envelope around PlatformPreferencesWrapper, and a
            // failure from it returns as is.
            when (val wrapped = toResult(status, rawBody, PlatformPreferencesWrapper.serializer())) {
                is PlatformApiResult.Failure -> wrapped
                is PlatformApiResult.Success -> {
                    // A wrapper carrying preferences is unwrapped; a successful wrapper without
                    // them leads to the second pass.
                    val preferences = wrapped.data.preferences
                    if (preferences != null) {
                        PlatformApiResult.Success(preferences, wrapped.httpStatus)
                    } else {
                        // No wrapped preferences: read the body again as a bare preferences payload.
                        val fallbackStatus = response.status.value
                        // The same response's body is read again and mapped as an envelope whose
                        // data is the preferences payload itself, and the result of that pass is
                        // returned directly.
                        val fallbackBody = runCatching { response.bodyAsText() }.getOrDefault("")
                        toResult(fallbackStatus, fallbackBody, SyncUserPreferencesPayload.serializer())
                    }
                }
            }
        } catch (t: Throwable) {
            // Request and read exceptions from either pass end here and go through
            // classifyThrowable.
            t.classifyThrowable()
        }
    }

    /**
     * Sends preferences with PUT and returns what the server stored. The result type allows null
     * because the value returned on success can be the sent argument, which may itself be null.
     */
    suspend fun updatePreferencesResult(
        bearerToken: String,
        preferences: SyncUserPreferencesPayload?,
    ): PlatformApiResult<SyncUserPreferencesPayload?> {
        ensureConfigured()?.let { return it }
        // A blank token is rejected locally with a synthetic 401 and no request is sent.
        if (bearerToken.isBlank()) {
            return PlatformApiResult.Failure(
                PlatformFailureCategory.UNAUTHORIZED,
                httpStatus = 401,
                errorCode = "MISSING_TOKEN",
                message = "Authentication required.",
            )
        }
        return try {
            val response: HttpResponse = client.put("$baseUrl/api/v1/me/preferences") {
                header(HttpHeaders.Authorization, "Bearer $bearerToken")
                contentType(ContentType.Application.Json)
                // The possibly null preferences object is passed to setBody as given.
                setBody(preferences)
            }
            val status = response.status.value
            val bodyText = runCatching { response.bodyAsText() }.getOrDefault("")

            val result: PlatformApiResult<PlatformPreferencesWrapper> = when {
                // On 401 only the envelope's error code and message are used, with the fixed
                // session-expired defaults.
                status == 401 -> {
                    val envelope = runCatching {
                        jsonParser.decodeFromString<PlatformApiEnvelope<PlatformPreferencesWrapper>>(bodyText)
                    }.getOrNull()
                    PlatformApiResult.Failure(
                        PlatformFailureCategory.UNAUTHORIZED,
                        httpStatus = status,
                        errorCode = envelope?.error?.code ?: "AUTHENTICATION_EXPIRED",
                        message = envelope?.error?.message ?: "Your session expired. Sign in again to continue.",
                    )
                }
                status in 200..299 -> {
                    val root = runCatching { jsonParser.parseToJsonElement(bodyText).jsonObject }.getOrNull()
                    // A body that is not a JSON object gives MALFORMED_PAYLOAD.
                    if (root == null) {
                        PlatformApiResult.Failure(
                            PlatformFailureCategory.INVALID_RESPONSE,
                            httpStatus = status,
                            errorCode = "MALFORMED_PAYLOAD",
                            message = "Backend returned malformed JSON.",
                        )
                    } else {
                        // Raw fields are read first so that a failed typed decode can still report them.
                        val okFlag = root["ok"]?.jsonPrimitive?.booleanOrNull == true
                        val dataElement = root["data"]
                        val hasData = dataElement != null && dataElement !is JsonNull
                        val errorObject = root["error"]?.let { runCatching { it.jsonObject }.getOrNull() }
                        val rawCode = errorObject?.get("code")?.jsonPrimitive?.contentOrNull
                        val rawMessage = errorObject?.get("message")?.jsonPrimitive?.contentOrNull
                        val decoded = runCatching {
                            jsonParser.decodeFromString<PlatformApiEnvelope<PlatformPreferencesWrapper>>(bodyText)
                        }
                        val envelope = decoded.getOrNull()
                        // A failed typed decode is SCHEMA_MISMATCH when ok and data are present,
                        // otherwise the backend's raw error or MALFORMED_PAYLOAD.
                        if (envelope == null) {
                            if (okFlag && hasData) {
                                val reason = decoded.exceptionOrNull()?.message
                                    ?: "Unable to deserialize response payload"
                                PlatformApiResult.Failure(
                                    PlatformFailureCategory.INVALID_RESPONSE,
                                    httpStatus = status,
                                    errorCode = "SCHEMA_MISMATCH",
                                    message = "Backend response schema mismatch: $reason",
                                )
                            } else {
                                PlatformApiResult.Failure(
                                    PlatformFailureCategory.INVALID_RESPONSE,
                                    httpStatus = status,
                                    errorCode = rawCode ?: "MALFORMED_PAYLOAD",
                                    message = rawMessage ?: "Backend returned malformed JSON.",
                                )
                            }
                        } else {
                            val data = envelope.data
                            if (envelope.ok && data != null) {
                                PlatformApiResult.Success(data, status)
                            } else {
                                PlatformApiResult.Failure(
                                    PlatformFailureCategory.INVALID_RESPONSE,
                                    httpStatus = status,
                                    errorCode = envelope.error?.code ?: rawCode ?: "INVALID_ENVELOPE",
                                    message = envelope.error?.message ?: rawMessage
                                        ?: "Backend response envelope was unsuccessful or empty.",
                                )
                            }
                        }
                    }
                }
                else -> {
                    val envelope = runCatching {
                        jsonParser.decodeFromString<PlatformApiEnvelope<PlatformPreferencesWrapper>>(bodyText)
                    }.getOrNull()
                    // Below 500 and not 429 is INVALID_RESPONSE, otherwise SERVER_ERROR.
                    val category = if (status < 500 && status != 429) {
                        PlatformFailureCategory.INVALID_RESPONSE
                    } else {
                        PlatformFailureCategory.SERVER_ERROR
                    }
                    PlatformApiResult.Failure(
                        category,
                        httpStatus = status,
                        errorCode = envelope?.error?.code ?: "HTTP_$status",
                        message = envelope?.error?.message ?: "Backend returned HTTP $status.",
                    )
                }
            }

            // On success the server's preferences are returned when present; when the wrapper has
            // none, the preferences that were sent are echoed back with the reply's status.
            when (result) {
                is PlatformApiResult.Failure -> result
                is PlatformApiResult.Success ->
                    PlatformApiResult.Success(result.data.preferences ?: preferences, result.httpStatus)
            }
        } catch (throwable: Throwable) {
            throwable.classifyThrowable()
        }
    }

    /**
     * Records a telemetry event on the platform backend.
     * The event is sent together with up to 24 pending events; on success the sent ones leave
     * the pending queue. If the request fails, the event is kept in an in-memory queue (up to 50
     * events) so it is sent with the next attempt.
     */
    suspend fun recordTelemetryEvent(
        bearerToken: String?,
        event: TelemetryEventPayload,
    ): Boolean {
        // An invalid URL returns false at once, and in that case the event is not added to the
        // pending list.
        if (!urlValidation.isValid) return false

        val allEventsToSend = mutableListOf<TelemetryEventPayload>()
        // take makes a separate list of the first 24 queued events, the oldest ones, so later
        // changes to the queue do not alter what this call sends or later removes. With the new
        // event appended, one batch holds at most 25 events.
        val sentPendingEvents = pendingTelemetryEvents.take(24) // batch up to 24 pending events
        allEventsToSend.addAll(sentPendingEvents)
        allEventsToSend.add(event)

        return try {
            val response = client.post("$baseUrl/api/v1/telemetry/events") {
                if (!bearerToken.isNullOrBlank()) {
                    header(HttpHeaders.Authorization, "Bearer $bearerToken")
                }
                // The platform and app version headers come from the new event only, even when
                // older queued events from the same queue go in the same batch.
                header("X-CyriNix-Platform", event.platform)
                header("X-CyriNix-App-Version", event.appVersion)
                if (!event.deviceId.isNullOrBlank()) {
                    header("X-CyriNix-Device-Id", event.deviceId)
                }
                contentType(ContentType.Application.Json)
                setBody(TelemetryEventsBatchPayload(allEventsToSend))
            }
            if (response.status.isSuccess()) {
                // removeAll drops every queued element equal to one that was sent, compared by
                // equals. The new event is never queued on success. For example, with 30 distinct
                // queued events the batch holds 25 and 6 remain afterwards.
                pendingTelemetryEvents.removeAll(sentPendingEvents)
                true
            } else {
                // Queue the event for the next attempt, up to 50 pending events.
                if (pendingTelemetryEvents.size < 50) {
                    // On an error status only the new event is queued; the pending events that
                    // were sent stay in the list and go out again with the next call. Once the
                    // list holds 50 entries, further events are dropped.
                    pendingTelemetryEvents.add(event)
                }
                false
            }
        } catch (_: Throwable) {
            // Request failed. Queue the event for the next attempt.
            if (pendingTelemetryEvents.size < 50) {
                // On a thrown request the same rule applies: the new event is appended only while
                // the list holds fewer than 50 entries.
                pendingTelemetryEvents.add(event)
            }
            false
        }
    }

    /**
     * Reduces synchronizeStateResult to the state or null; here the payload cannot be null.
     */
    suspend fun synchronizeState(
        bearerToken: String,
        payload: CloudSyncRequestPayload,
    ): CloudSyncStateResponse? = when (val result = synchronizeStateResult(bearerToken, payload)) {
        is PlatformApiResult.Success -> result.data
        else -> null
    }

    /**
     * Both helpers are pure functions of their arguments, so they can be used without building a
     * client.
     */
    companion object {
        /**
         * Validates the raw API backend URL for transport rules and environment suitability.
         */
        fun resolveValidatedBackendUrl(
            rawUrl: String?,
            isReleaseBuild: Boolean,
        ): BackendUrlValidationResult {
            // Surrounding whitespace is trimmed and every trailing slash removed; for example a
            // value ending in three slashes loses all three, and null becomes the empty string.
            val trimmed = rawUrl?.trim()?.trimEnd('/') ?: ""
            // An empty value reports the host as "unconfigured", which then appears in the
            // configuration failure message.
            if (trimmed.isEmpty()) {
                return BackendUrlValidationResult(
                    isValid = false,
                    normalizedUrl = "",
                    host = "unconfigured",
                    errorMessage = "CYRINIX_API_URL is not configured for this build.",
                )
            }

            // Check for common build-system placeholder patterns
            if (trimmed.contains("$(") || trimmed.contains("example.com", ignoreCase = true) || 
                trimmed.contains("placeholder", ignoreCase = true) || trimmed.contains("your-domain", ignoreCase = true)) {
                // The matches are substring checks: "$(" is matched exactly and the three words
                // regardless of case, so any URL containing one of them, in the host or in the
                // path, is rejected with the trimmed value as host.
                return BackendUrlValidationResult(
                    isValid = false,
                    normalizedUrl = "",
                    host = trimmed,
                    errorMessage = "CYRINIX_API_URL contains a placeholder value ($trimmed).",
                )
            }

            // A string that the Url parser rejects gives a "malformed" result with the trimmed
            // value as host.
            val parsed = runCatching { Url(trimmed) }.getOrNull()
                ?: return BackendUrlValidationResult(
                    isValid = false,
                    normalizedUrl = "",
                    host = trimmed,
                    errorMessage = "CYRINIX_API_URL is malformed: $trimmed",
                )

            // Scheme and host are lowercased for the comparisons and the host label; normalizedUrl
            // keeps the trimmed original spelling.
            val scheme = parsed.protocol.name.lowercase()
            val host = parsed.host.lowercase()

            // A parsed URL without a host is rejected and reports the fixed "invalid-host" label.
            if (host.isBlank()) {
                return BackendUrlValidationResult(
                    isValid = false,
                    normalizedUrl = "",
                    host = "invalid-host",
                    errorMessage = "CYRINIX_API_URL must include a valid host.",
                )
            }

            // Environments enforce different rules
            if (isReleaseBuild) {
                // Production Release build rules:
                // 1. Require HTTPS
                if (scheme != "https") {
                    // Release builds accept only https; any other scheme fails here, and the
                    // message shows the scheme and host that were found.
                    return BackendUrlValidationResult(
                        isValid = false,
                        normalizedUrl = "",
                        host = host,
                        errorMessage = "Production builds require HTTPS for CYRINIX_API_URL (got $scheme://$host).",
                    )
                }
                // 2. Prohibit Localhost loopback targets (Android Emulator standard is 10.0.2.2, which is Host Machine loopback)
                if (host in listOf("localhost", "10.0.2.2", "0.0.0.0", "127.0.0.1")) {
                    // The host list is compared after lowercasing and only exact matches are
                    // rejected; other private addresses are not in this list.
                    return BackendUrlValidationResult(
                        isValid = false,
                        normalizedUrl = "",
                        host = host,
                        errorMessage = "Localhost or emulator loopback URLs ($host) are prohibited in production builds.",
                    )
                }
            } else {
                // Debug/Dev environment rules:
                // Allow both HTTP and HTTPS, but require a valid non-empty host and recognized scheme.
                if (scheme != "http" && scheme != "https") {
                    // Debug builds accept http and https and reject any other scheme.
                    return BackendUrlValidationResult(
                        isValid = false,
                        normalizedUrl = "",
                        host = host,
                        errorMessage = "Unsupported URL scheme '$scheme' for CYRINIX_API_URL.",
                    )
                }
            }

            // normalizedUrl keeps any path after the host. The host label adds the port only when
            // one was written and it differs from the scheme's default: ":8080" on http gives
            // host:8080, ":443" on https gives just the host, and no port at all leaves
            // specifiedPort at 0.
            return BackendUrlValidationResult(
                isValid = true,
                normalizedUrl = trimmed,
                host = if (parsed.specifiedPort != 0 && parsed.specifiedPort != parsed.protocol.defaultPort) {
                    "$host:${parsed.specifiedPort}"
                } else {
                    host
                },
                errorMessage = null,
            )
        }

        // Compatible only when the major version is 4 and not below the required major (4 if unparsable).
        fun isApiVersionCompatible(apiVersion: String, minSupportedApiVersion: String): Boolean {
            // Only the text before the first dot is used from each version; trailing parts such as
            // minor and patch are ignored.
            val apiParts = apiVersion.trim().split('.')
            val minParts = minSupportedApiVersion.trim().split('.')
            // An unparsable API version is incompatible, while an unparsable minimum falls back to
            // 4. For example "4.2.0" with minimum "3" is compatible, "4" with minimum "x" is
            // compatible, "5.0" is not, "v4" is not, and "4.0" with minimum "5" is not, since 4 is
            // below 5.
            val appMajor = apiParts.firstOrNull()?.toIntOrNull() ?: return false
            val requiredMajor = minParts.firstOrNull()?.toIntOrNull() ?: 4
            return appMajor == 4 && appMajor >= requiredMajor
        }
    }
}
