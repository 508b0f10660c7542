/*
 * Reads a device record nested under a "device" key.
 */
package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

/**
 * An absent "device" field decodes to null.
 */
@Serializable
internal data class PlatformDeviceWrapper(val device: PlatformDeviceItem? = null)
