/*
 * Holds the application bootstrap data: identity, supported API version range, maintenance and
 * update state, support details, per-platform release targets and feature flags, all decoded
 * together through kotlinx.serialization.
 */
package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so a payload missing a key still decodes and takes the default. For
 * example, no serverTimeEpochMs gives 0, and absent update flags read as false.
 */
@Serializable
data class PlatformBootstrapApplicationInfo(
    val applicationId: String = "example.brightreel.app",
    val name: String = "Brightreel",
    val productName: String = "Brightreel",
    val domain: String = "brightreel.example",
    val apiVersion: String = "4.1.0",
    val minSupportedApiVersion: String = "4.0.0",
    val serverTimeEpochMs: Long = 0,
    val maintenanceMode: Boolean = false,
    val maintenanceMessage: String = "",
    val releaseNotes: String = "",
    val clientVersion: String = "4.0.0",
    val updateRequired: Boolean = false,
    val updateAvailable: Boolean = false,
    val support: PlatformSupportInfo = PlatformSupportInfo(),
    val android: PlatformReleaseTargetConfig = PlatformReleaseTargetConfig(
        downloadUrl = "https://brightreel.example/download/android"
    ),
    val ios: PlatformReleaseTargetConfig = PlatformReleaseTargetConfig(
        downloadUrl = "https://brightreel.example/download/ios"
    ),
    val featureFlags: PlatformFeatureFlags = PlatformFeatureFlags(),
    val configVersion: Int = 1,
    val providerConfigVersion: Int = 1,
    val appConfigVersion: Int = 1,
)
