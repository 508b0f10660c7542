/*
 * Models a readiness reply; defaults let JSON missing any key still decode.
 */
package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PlatformHealthReadyResponse(
    val status: String = "",
    val service: String = "",
    val database: PlatformHealthDatabaseInfo? = null
)
