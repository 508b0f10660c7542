/*
 * Wraps platform API responses as a success flag, a typed payload and error detail; missing fields
 * become false or null.
 */
package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PlatformApiEnvelope<T>(
    val ok: Boolean = false,
    val data: T? = null,
    val error: PlatformApiErrorDetail? = null,
    val timestamp: String? = null,
)
