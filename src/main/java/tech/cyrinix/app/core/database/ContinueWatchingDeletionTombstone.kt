package tech.cyrinix.app.core.database

import kotlinx.serialization.Serializable

/**
 * Marks a removed continue-watching entry; contentKey is "<type>:<id>:s<season>:e<episode>" and
 * deletedAtEpochMs is milliseconds since the Unix epoch.
 */
@Serializable
data class ContinueWatchingDeletionTombstone(
    val contentKey: String,
    val mediaId: Int,
    val mediaType: String,
    val title: String,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val deletedAtEpochMs: Long
)
