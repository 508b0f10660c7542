package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

/**
 * Body of an announcement interaction; action is what the user did (view, read, dismiss).
 */
@Serializable
data class AnnouncementInteractionPayload(
    val id: String,
    val action: String?,
    val platform: String,
    val appVersion: String,
    val deviceId: String?,
)
