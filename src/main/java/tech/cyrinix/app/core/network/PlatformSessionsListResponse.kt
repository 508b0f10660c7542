/*
 * Holds a decoded list of platform sessions and a total; every field has a default, so a payload
 * missing any key still decodes.
 */
package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PlatformSessionsListResponse(
    val total: Int = 0,
    val sessions: List<PlatformSessionItem> = emptyList(),
    val items: List<PlatformSessionItem> = emptyList(),
)
