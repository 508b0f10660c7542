/*
 * Models the bootstrap response, which carries application info, announcements and provider info.
 */
package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON without any of these keys still decodes.
 */
@Serializable
data class PlatformBootstrapResponse(
    val application: PlatformBootstrapApplicationInfo = PlatformBootstrapApplicationInfo(),
    val announcements: List<PlatformAnnouncementItem> = emptyList(),
    val providers: PlatformBootstrapProvidersInfo = PlatformBootstrapProvidersInfo(),
)
