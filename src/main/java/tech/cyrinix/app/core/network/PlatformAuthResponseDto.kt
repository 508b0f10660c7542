/*
 * Serializable auth response whose token and user decode to null when absent.
 */
package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PlatformAuthResponseDto(
    val token: String? = null,
    val user: PlatformAuthUserDto? = null,
)
