package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

/**
 * Forgot-password request body.
 */
@Serializable
private data class PasswordResetRequestPayload(
    val action: String = "request",
    val email: String,
)
