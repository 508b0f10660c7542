/*
 * Serializable request body carrying the current and new password for a password change.
 */
package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

@Serializable
internal data class ChangePasswordRequestPayload(
    val currentPassword: String,
    val newPassword: String,
    val revokeOtherSessions: Boolean = true,
)
