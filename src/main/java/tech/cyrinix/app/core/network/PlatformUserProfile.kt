package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

/**
 * The signed-in user as the backend reports it; image and createdAt may be absent.
 */
@Serializable
data class PlatformUserProfile(
    val id: String,
    val name: String,
    val email: String,
    val emailVerified: Boolean,
    val role: String,
    val image: String? = null,
    val createdAt: String? = null,
)
