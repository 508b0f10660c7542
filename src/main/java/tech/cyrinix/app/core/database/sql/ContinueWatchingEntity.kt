/*
 * Row of playback progress for one media item's season and episode, with the media stored as JSON
 * text.
 */
package tech.cyrinix.app.core.database.sql

data class ContinueWatchingEntity(
    val mediaId: Long,
    val mediaJson: String,
    val season: Long,
    val episode: Long,
    val elapsedSeconds: Double,
    val durationSeconds: Double,
    val updatedAtEpochMillis: Long,
)
