package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

/**
 * One watchlist entry in a cloud sync; deletedAtEpochMs marks a removal.
 */
@Serializable
data class SyncWatchlistItemPayload(
    val mediaId: Int,
    val mediaType: String,
    val title: String,
    val posterPath: String? = null,
    val backdropPath: String? = null,
    val releaseYear: String? = null,
    val voteAverage: String = "",
    val addedAtEpochMs: Long,
    val updatedAtEpochMs: Long,
    val deletedAtEpochMs: Long? = null,
)
