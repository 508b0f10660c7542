/*
 * Decodes a cloud sync snapshot; every field has a default, so missing JSON keys become zero,
 * empty lists or null, and both progress lists share one item type.
 */
package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class CloudSyncStateResponse(
    val syncedAtEpochMs: Long = 0L,
    val watchlist: List<SyncWatchlistItemPayload> = emptyList(),
    val continueWatching: List<SyncWatchProgressItemPayload> = emptyList(),
    val watchProgress: List<SyncWatchProgressItemPayload> = emptyList(),
    val preferences: SyncUserPreferencesPayload? = null,
)
