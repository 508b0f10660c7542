/*
 * Holds what is needed to start playback, serializable, defaulting to season 1, episode 1, SUB
 * audio and a start from the beginning.
 */
package tech.cyrinix.app.core.models

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackLaunchRequest(
    val media: MediaItem,
    val season: Int = 1,
    val episode: Int = 1,
    val audioMode: AudioMode = AudioMode.SUB,
    val resumeSeconds: Double = 0.0
) {
    /**
     * Media id "42", season 2, episode 5 gives "42-2-5-" plus the audio mode's rawValue;
     * resumeSeconds is left out.
     */
    val id: String
        get() = buildString {
            append(media.id)
            append("-")
            append(season)
            append("-")
            append(episode)
            append("-")
            append(audioMode.rawValue)
        }
}
