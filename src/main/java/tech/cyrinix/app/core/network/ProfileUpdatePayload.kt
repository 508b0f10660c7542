package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

/**
 * Payload for updating the user profile.
 */
@Serializable
data class ProfileUpdatePayload(
    val name: String? = null,
    val image: String? = null,
    val email: String? = null
)
