/*
 * Holds one device record as a serializable data class whose properties all carry defaults.
 */
package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

/**
 * When a field is absent from the input, decoding uses the default shown here instead of failing.
 */
@Serializable
data class PlatformDeviceItem(
    val id: String = "",
    val deviceId: String = "",
    val deviceName: String = "",
    val platform: String = "android",
    val appVersion: String = "4.0.0",
    val osVersion: String? = null,
    val lastSyncAt: String? = null,
    val lastSeenIp: String? = null,
)
