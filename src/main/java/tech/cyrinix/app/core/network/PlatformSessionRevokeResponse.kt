package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

/**
 * How many sessions a revocation ended.
 */
@Serializable
data class PlatformSessionRevokeResponse(
    val revokedCount: Int = 0,
)
