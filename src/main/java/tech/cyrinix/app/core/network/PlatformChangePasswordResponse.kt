/*
 * Password-change result; if keys are missing, it decodes as not changed with an empty message.
 */
package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PlatformChangePasswordResponse(
    val changed: Boolean = false,
    val message: String = "",
)
