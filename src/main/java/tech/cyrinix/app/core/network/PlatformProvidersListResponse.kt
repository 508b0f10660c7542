/*
 * Decodes a provider list; every field has a default, so absent keys give version 1, total 0 and
 * empty lists.
 */
package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PlatformProvidersListResponse(
    val configVersion: Int = 1,
    val version: Int = 1,
    val total: Int = 0,
    val providers: List<RemoteProviderConfigItem> = emptyList(),
    val items: List<RemoteProviderConfigItem> = emptyList()
)
