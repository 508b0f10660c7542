/*
 * Holds a serializable set of switches, each defaulting to true, so a payload that omits a flag
 * leaves it enabled.
 */
package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PlatformFeatureFlags(
    val cloudSyncEnabled: Boolean = true,
    val animeCatalogEnabled: Boolean = true,
    val adultGateEnabled: Boolean = true,
    val liveTrailersEnabled: Boolean = true,
    val providerAutoFailover: Boolean = true,
    val telemetryEnabled: Boolean = true,
)
