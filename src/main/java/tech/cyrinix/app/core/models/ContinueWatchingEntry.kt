/*
 * Stores how far playback of one media item got and derives a progress-bar fraction and a
 * remaining-time label from it. Both values are clamped, so they never show an empty or full bar,
 * or a tiny time.
 */
package tech.cyrinix.app.core.models

import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.Serializable

@Serializable
data class ContinueWatchingEntry(
    val media: MediaItem,
    val season: Int,
    val episode: Int,
    val elapsedSeconds: Double,
    val durationSeconds: Double,
    val updatedAtEpochMillis: Long,
) {
    val id: Int get() = media.id

    val progressFraction: Double
        get() = if (durationSeconds <= 0) 0.2 else min(0.95, max(0.05, elapsedSeconds / durationSeconds))

    val subtitleBadge: String
        get() {
            // The 480-second floor keeps remaining minutes at 8 or more.
            val remainingSeconds = max(480.0, durationSeconds - elapsedSeconds)
            val remainingMinutes = max(8, (remainingSeconds / 60.0).toInt())
            return when (media.resolvedContentType) {
                MediaContentType.MOVIE -> {
                    // 125 remaining minutes gives "2h 5m".
                    val hours = remainingMinutes / 60
                    val minutes = remainingMinutes % 60
                    buildString {
                        if (hours > 0) append("${hours}h ")
                        append("${minutes}m")
                    }
                }

                MediaContentType.TV, MediaContentType.ANIME -> {
                    val minutes = remainingMinutes % 60
                    // Only the minutes past the hour are shown, with 0 replaced by 45 and the
                    // result clamped to 18..55, e.g. 62 remaining minutes gives 2, shown as 18.
                    val shownMinutes = min(55, max(18, if (minutes == 0) 45 else minutes))
                    "S$season, E$episode · ${shownMinutes}m"
                }

                MediaContentType.HENTAI -> "EP $episode · 18m"
            }
        }
}
