/*
 * Models a password reset reply; absent JSON keys decode as false, empty or null.
 */
package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PlatformPasswordResetResponse(
    val requested: Boolean = false,
    val confirmed: Boolean = false,
    val message: String = "",
    val resetTokenPreview: String? = null
)
