/*
 * Password-reset confirmation body; action defaults to "confirm", while token and newPassword must
 * be supplied.
 */
package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

@Serializable
internal data class PasswordResetConfirmPayload(
    val action: String = "confirm",
    val token: String,
    val newPassword: String,
)
