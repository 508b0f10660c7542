package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

/**
 * A missing user decodes to null, so the body can be read again as a bare profile.
 */
@Serializable
data class PlatformUserProfileWrapper(
    val user: PlatformUserProfile? = null,
)
