package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

/**
 * One continue-watching entry in a cloud sync, keyed by contentKey; deletedAtEpochMs marks a
 * removal.
 */
@Serializable
data class SyncWatchProgressItemPayload(
    val contentKey: String,
    val mediaId: Int,
    val mediaType: String,
    val title: String,
    val posterPath: String? = null,
    val backdropPath: String? = null,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val elapsedSeconds: Int,
    val durationSeconds: Int,
    val completed: Boolean,
    val preferredServerName: String? = null,
    val preferredAudioMode: String? = null,
    val watchedAtEpochMs: Long,
    val deletedAtEpochMs: Long? = null,
)
