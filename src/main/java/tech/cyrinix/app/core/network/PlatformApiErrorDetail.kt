/*
 * Holds an optional error code and message, each null when absent.
 */
package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PlatformApiErrorDetail(
    val code: String? = null,
    val message: String? = null,
)
