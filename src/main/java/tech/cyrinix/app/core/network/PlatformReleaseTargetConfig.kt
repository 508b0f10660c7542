/*
 * Holds a platform's release version targets and download link, serializable via
 * kotlinx.serialization; absent fields take their defaults.
 */
package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PlatformReleaseTargetConfig(
    val minVersion: String = "4.0.0",
    val latestVersion: String = "4.0.0",
    val forceUpdate: Boolean = false,
    val downloadUrl: String = "https://downloads.example",
)
