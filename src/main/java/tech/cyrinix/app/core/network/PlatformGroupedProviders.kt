/*
 * Deserializable provider config grouped by category; any list missing from the input defaults to
 * empty.
 */
package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PlatformGroupedProviders(
    val movie: List<RemoteProviderConfigItem> = emptyList(),
    val tv: List<RemoteProviderConfigItem> = emptyList(),
    val anime: List<RemoteProviderConfigItem> = emptyList(),
    val hentai: List<RemoteProviderConfigItem> = emptyList(),
) {
    /**
     * Rebuilt on each read by concatenating movie, tv, anime, then hentai in that order;
     * duplicates across lists are kept.
     */
    val allItems: List<RemoteProviderConfigItem>
        get() = movie + tv + anime + hentai
}
