/*
 * Serializable request body bundling device metadata, watchlist, progress and preferences for
 * cloud sync.
 */
package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null or an empty list.
 */
@Serializable
data class CloudSyncRequestPayload(
    val device: SyncDeviceMetadataPayload? = null,
    val watchlist: List<SyncWatchlistItemPayload> = emptyList(),
    val watchProgress: List<SyncWatchProgressItemPayload> = emptyList(),
    val preferences: SyncUserPreferencesPayload? = null,
)
