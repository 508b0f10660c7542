/*
 * Serializable bootstrap provider config whose defaults fill absent keys; resolvedItems chooses
 * which provider list callers use.
 */
package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PlatformBootstrapProvidersInfo(
    val version: Int = 1,
    val configVersion: Int = 1,
    val totalEnabled: Int = 0,
    val grouped: PlatformGroupedProviders = PlatformGroupedProviders(),
    val items: List<RemoteProviderConfigItem> = emptyList(),
) {
    /**
     * A non-empty items list always wins; grouped.allItems is used only when items is empty.
     */
    val resolvedItems: List<RemoteProviderConfigItem>
        get() = if (items.isEmpty()) grouped.allItems else items
}
