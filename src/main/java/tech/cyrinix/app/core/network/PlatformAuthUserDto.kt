package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

/**
 * The user inside a sign-in or sign-up answer; every field may be absent.
 */
@Serializable
data class PlatformAuthUserDto(
    val id: String? = null,
    val name: String? = null,
    val email: String? = null,
    val emailVerified: Boolean? = null,
    val role: String? = null,
)
