package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

/**
 * Forgot-password request body.
 */
@Serializable
internal data class PasswordResetRequestPayload(
    val action: String = "request",
    val email: String,
)
