/*
 * Decoded announcements response holding a total and two separate announcement lists.
 */
package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

/**
 * Missing keys decode to zero or empty lists through the defaults.
 */
@Serializable
data class PlatformAnnouncementsListResponse(
    val total: Int = 0,
    val announcements: List<PlatformAnnouncementItem> = emptyList(),
    val items: List<PlatformAnnouncementItem> = emptyList(),
)
