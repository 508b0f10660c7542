/*
 * Holds a decoded device listing; absent total, devices or items fields default to zero or empty
 * lists.
 */
package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PlatformDevicesListResponse(
    val total: Int = 0,
    val devices: List<PlatformDeviceItem> = emptyList(),
    val items: List<PlatformDeviceItem> = emptyList(),
)
