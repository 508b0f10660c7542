/*
 * Declares the platform-neutral hooks for haptics, playback status, item indexing, reminders and
 * sharing. On Android, the start, update and end calls act on a single notification.
 */
package tech.cyrinix.app.integrations

import tech.cyrinix.app.core.models.MediaItem

interface SystemIntegrationController {
    val platformName: String

    fun impactLight()
    fun impactMedium()
    fun selectionChanged()
    fun notificationSuccess()

    fun startPlaybackActivity(
        item: MediaItem,
        serverName: String,
        season: Int?,
        episode: Int?,
        durationMinutes: Int
    )

    fun updatePlaybackActivity(
        elapsedMinutes: Int,
        durationMinutes: Int,
        isPlaying: Boolean,
        serverName: String
    )

    fun endPlaybackActivity()

    fun indexMediaItem(item: MediaItem)
    /**
     * When no delay is passed, the reminder fires after 5 seconds.
     */
    fun scheduleWatchReminder(item: MediaItem, delaySeconds: Long = 5)
    fun shareMediaItem(item: MediaItem)
}
