/*
 * Holds one remote provider's display and capability settings as a record that
 * kotlinx.serialization can encode and decode.
 */
package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

/**
 * Only providerKey has no default, so decoding input without it fails, while any other missing
 * field takes the default shown.
 */
@Serializable
data class RemoteProviderConfigItem(
    val providerKey: String,
    val sourceName: String = "",
    val category: String = "movie",
    val displayAlias: String = "",
    val enabled: Boolean = true,
    val tier: Int = 1,
    val priority: Int = 1,
    val qualityLabel: String = "1080p",
    val badgeLabel: String = "FHD",
    val isAdFree: Boolean = true,
    val isMultiAudio: Boolean = true,
    val supportsSub: Boolean = true,
    val supportsDub: Boolean = false,
    val supportedCategories: List<String> = emptyList(),
    val publishedVersion: Int = 1,
)
