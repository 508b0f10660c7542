package tech.cyrinix.app.core.network

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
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

    // Fetches the bootstrap configuration from the backend, turns the HTTP answer into a
    // PlatformApiResult, and validates the decoded payload.
    suspend fun fetchBootstrapConfigurationResult(
        platform: String,
        appVersion: String,
        deviceId: String?,
        bearerToken: String? = null,
    ): PlatformApiResult<PlatformBootstrapResponse> {
        // A non-null result from ensureConfigured is returned as-is, before any request is built.
        ensureConfigured()?.let { return it }
        return try {
            val call = client.prepareGet {
                url("$baseUrl/api/v1/app/bootstrap")
                parameter("platform", platform)
                parameter("appVersion", appVersion)
                // A null or blank deviceId is left out of both the query parameter and the header.
                deviceId?.takeIf { it.isNotBlank() }?.let {
                    parameter("deviceId", it)
                    header("X-CyriNix-Device-Id", it)
                }
                header("X-CyriNix-Platform", platform)
                header("X-CyriNix-App-Version", appVersion)
                bearerToken?.takeIf { it.isNotBlank() }?.let { token -> header(HttpHeaders.Authorization, "Bearer $token") }
            }
            val response = call.execute()
            val status = response.status.value
            // A body that cannot be read becomes an empty string. On a 2xx status this then fails
            // parsing and yields MALFORMED_PAYLOAD.
            val body = runCatching { response.bodyAsText() }.getOrDefault("")
            // 401 is checked before the generic non-2xx branch so that it maps to UNAUTHORIZED and
            // not INVALID_RESPONSE.
            if (status == HttpStatusCode.Unauthorized.value) {
                val error = runCatching {
                    jsonParser.decodeFromString(PlatformApiEnvelope.serializer(PlatformBootstrapResponse.serializer()), body).error
                }.getOrNull()
                return PlatformApiResult.Failure(
                    category = PlatformFailureCategory.UNAUTHORIZED,
                    httpStatus = status,
                    code = error?.code ?: "AUTHENTICATION_EXPIRED",
                    message = error?.message ?: "Your session expired. Sign in again to continue.",
                )
            }
            if (status !in 200..299) {
                val error = runCatching {
                    jsonParser.decodeFromString(PlatformApiEnvelope.serializer(PlatformBootstrapResponse.serializer()), body).error
                }.getOrNull()
                // 5xx and 429 count as server-side failures. Other non-2xx codes, such as 404, are
                // treated as an invalid response.
                val category = if (status >= 500 || status == 429) {
                    PlatformFailureCategory.SERVER_ERROR
                } else {
                    PlatformFailureCategory.INVALID_RESPONSE
                }
                return PlatformApiResult.Failure(
                    category = category,
                    httpStatus = status,
                    code = error?.code ?: "HTTP_$status",
                    message = error?.message ?: "Backend returned HTTP $status.",
                )
            }
            val rootObject = runCatching { jsonParser.parseToJsonElement(body).jsonObject }.getOrNull()
                ?: return PlatformApiResult.Failure(
                    category = PlatformFailureCategory.INVALID_RESPONSE,
                    httpStatus = status,
                    code = "MALFORMED_PAYLOAD",
                    message = "Backend returned malformed JSON.",
                )
            // These fields come from the raw JSON tree, apart from the typed decode. The server's
            // error code and message therefore survive even when the envelope cannot be
            // deserialized.
            val rootOk = rootObject["ok"]?.jsonPrimitive?.booleanOrNull == true
            val hasData = rootObject["data"]?.let { it !is JsonNull } == true
            val rootError = rootObject["error"]?.let { element ->
                runCatching { element.jsonObject }.getOrNull()
            }
            val rootErrorCode = rootError?.get("code")?.jsonPrimitive?.contentOrNull
            val rootErrorMessage = rootError?.get("message")?.jsonPrimitive?.contentOrNull
            val decodedEnvelope = runCatching {
                jsonParser.decodeFromString(PlatformApiEnvelope.serializer(PlatformBootstrapResponse.serializer()), body)
            }
            // The typed decode failed. If the raw tree still says ok with non-null data, the
            // payload shape is wrong, so the result is SCHEMA_MISMATCH. Otherwise the error code
            // and message read from the raw tree are used.
            val envelope = decodedEnvelope.getOrNull()
                ?: if (rootOk && hasData) {
                    return PlatformApiResult.Failure(
                        category = PlatformFailureCategory.INVALID_RESPONSE,
                        httpStatus = status,
                        code = "SCHEMA_MISMATCH",
                        message = "Backend response schema mismatch: ${decodedEnvelope.exceptionOrNull()?.message ?: "Unable to deserialize response payload"}",
                    )
                } else {
                    return PlatformApiResult.Failure(
                        category = PlatformFailureCategory.INVALID_RESPONSE,
                        httpStatus = status,
                        code = rootErrorCode
                            ?: "MALFORMED_PAYLOAD",
                        message = rootErrorMessage
                            ?: "Backend returned malformed JSON.",
                    )
                }
            val data = envelope.data
            if (!envelope.ok || data == null) {
                return PlatformApiResult.Failure(
                    category = PlatformFailureCategory.INVALID_RESPONSE,
                    httpStatus = status,
                    code = envelope.error?.code
                        ?: rootErrorCode
                        ?: "INVALID_ENVELOPE",
                    message = envelope.error?.message
                        ?: rootErrorMessage
                        ?: "Backend response envelope was unsuccessful or empty.",
                )
            }
            val normalizedProviders = data.providers.let { providers ->
                val resolved = providers.resolvedItems
                // Only an empty items list with non-empty resolvedItems is rewritten. totalEnabled
                // never drops below the resolved count: totalEnabled 0 with 3 resolved becomes 3.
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
                it.isNotBlank()
            } ?: data.application.name.ifBlank { "CyriNix" }
            val normalizedApplication = data.application.copy(
                name = data.application.name.ifBlank { productName },
                productName = productName,
            )
            val normalizedResponse = data.copy(application = normalizedApplication, providers = normalizedProviders)
            // The applicationId must match exactly. Any other value is reported as
            // INCOMPATIBLE_API_VERSION, just like a failed version check.
            if (normalizedResponse.application.applicationId != "tech.cyrinix.app" ||
                !isApiVersionCompatible(
                    apiVersion = normalizedResponse.application.apiVersion,
                    minSupportedApiVersion = normalizedResponse.application.minSupportedApiVersion,
                )
            ) {
                return PlatformApiResult.Failure(
                    category = PlatformFailureCategory.INVALID_RESPONSE,
                    httpStatus = status,
                    code = "INCOMPATIBLE_API_VERSION",
                    message = "Backend API version ${normalizedResponse.application.apiVersion} is incompatible with this app build.",
                )
            }
            // An empty provider list is accepted only while maintenance mode is on or an update is
            // required.
            if (normalizedResponse.providers.resolvedItems.isEmpty() &&
                !normalizedResponse.application.maintenanceMode &&
                !normalizedResponse.application.updateRequired
            ) {
                return PlatformApiResult.Failure(
                    category = PlatformFailureCategory.INVALID_RESPONSE,
                    httpStatus = status,
                    code = "EMPTY_PROVIDER_CONFIG",
                    message = "Backend returned zero enabled providers.",
                )
            }
            PlatformApiResult.Success(normalizedResponse, status)
        } catch (t: Throwable) {
            // Anything thrown while building, executing or reading the call is turned into a
            // result by classifyThrowable, so this method returns a result instead of throwing.
            classifyThrowable(t)
        }
    }

}
