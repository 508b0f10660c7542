/*
 * Holds a device's identity, platform and version strings as a kotlinx.serialization payload.
 */
package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

/**
 * Only osVersion has a default, so input may omit it; other fields are required.
 */
@Serializable
data class SyncDeviceMetadataPayload(
    val deviceId: String,
    val deviceName: String,
    val platform: String,
    val appVersion: String,
    val osVersion: String? = null
)
