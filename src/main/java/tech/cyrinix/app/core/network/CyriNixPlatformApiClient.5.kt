package tech.cyrinix.app.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Each call returns a PlatformApiResult instead of throwing, so callers can branch on Success or
 * Failure.
 */
class CyriNixPlatformApiClient(private val client: HttpClient) {
    suspend fun signInResult(
        email: String,
        password: String,
    ): PlatformApiResult<PlatformAuthSessionResult> {
        // A non-null result means the client is not configured, and it is returned before any
        // request is sent.
        ensureConfigured()?.let { return it }
        return try {
            val response: HttpResponse =
                client.post("${getBaseUrl()}/api/auth/sign-in/email") {
                    contentType(ContentType.Application.Json)
                    // The email is trimmed but the password is sent as typed, so leading or
                    // trailing spaces in a password stay part of it.
                    setBody(
                        AuthSignInPayload(
                            email = email.trim(),
                            password = password,
                        ),
                    )
                }
            val status = response.status.value

            // Checked before the generic non-2xx branch, so a 401 or 403 is reported as invalid
            // credentials rather than a server error.
            if (status == 401 || status == 403) {
                return PlatformApiResult.Failure(
                    category = PlatformFailureCategory.UNAUTHORIZED,
                    message = "Invalid email address or password.",
                    statusCode = status,
                    code = "INVALID_CREDENTIALS",
                )
            }

            if (status !in 200..299) {
                return PlatformApiResult.Failure(
                    category = PlatformFailureCategory.SERVER_ERROR,
                    message = "Authentication service returned HTTP $status.",
                    statusCode = status,
                    code = "HTTP_$status",
                )
            }

            // The body is only decoded after a 2xx status, so error bodies never have to match
            // this DTO.
            val authDto = response.body<PlatformAuthResponseDto>()
            // The header token takes precedence over the one in the body.
            val bearerToken =
                response.headers["set-auth-token"]
                    ?: authDto.token

            // A 2xx answer without a token in either the header or the body still fails, because
            // no session could be built from it.
            if (bearerToken == null) {
                return PlatformApiResult.Failure(
                    category = PlatformFailureCategory.INVALID_RESPONSE,
                    message = "Authentication succeeded without a Bearer token.",
                    statusCode = status,
                    code = "MISSING_AUTH_TOKEN",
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

            // code carries the HTTP status of the auth call, not of the profile fetch.
            PlatformApiResult.Success(
                code = status,
                data =
                    PlatformAuthSessionResult(
                        bearerToken = bearerToken,
                        profile = profile,
                    ),
            )
        } catch (t: Throwable) {
            // Any throwable, including network and decoding failures, becomes a Failure through
            // classifyThrowable instead of propagating.
            classifyThrowable(t)
        }
    }

    suspend fun registerResult(
        name: String,
        email: String,
        password: String,
    ): PlatformApiResult<PlatformAuthSessionResult> {
        ensureConfigured()?.let { return it }
        return try {
            val response: HttpResponse =
                client.post("${getBaseUrl()}/api/auth/sign-up/email") {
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

            if (status !in 200..299) {
                val msg = when (status) {
                    // Both 409 and 422 get the duplicate-account message, while 400 falls to the
                    // generic text but is still classed as INVALID_RESPONSE below.
                    409, 422 -> "Account with this email already exists."
                    else -> "Registration failed (HTTP $status)."
                }
                // 400, 409 and 422 count as a bad request (INVALID_RESPONSE); any other non-2xx
                // status counts as SERVER_ERROR.
                return PlatformApiResult.Failure(
                    category = if (status in listOf(400, 409, 422)) PlatformFailureCategory.INVALID_RESPONSE else PlatformFailureCategory.SERVER_ERROR,
                    message = msg,
                    statusCode = status,
                    code = "HTTP_$status",
                )
            }

            val authDto = response.body<PlatformAuthResponseDto>()
            // The header token takes precedence over the one in the body.
            val bearerToken =
                response.headers["set-auth-token"]
                    ?: authDto.token

            if (bearerToken == null) {
                return PlatformApiResult.Failure(
                    category = PlatformFailureCategory.INVALID_RESPONSE,
                    message = "Registration succeeded without a Bearer token.",
                    statusCode = status,
                    code = "MISSING_AUTH_TOKEN",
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

            PlatformApiResult.Success(
                code = status,
                data =
                    PlatformAuthSessionResult(
                        bearerToken = bearerToken,
                        profile = profile,
                    ),
            )
        } catch (t: Throwable) {
            classifyThrowable(t)
        }
    }
}
