/*
 * Serializable record of one removed watchlist item, stamped with its deletion time in epoch
 * milliseconds.
 */
package tech.cyrinix.app.core.database

import kotlinx.serialization.Serializable

@Serializable
data class WatchlistDeletionTombstone(
    val mediaId: Int,
    val mediaType: String,
    val title: String,
    val deletedAtEpochMs: Long
)
