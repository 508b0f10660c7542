/*
 * Holds one immutable snapshot of a playback session: media, episode, servers, playback flags and
 * error state. The stream URL and engine type are not stored but recomputed on each read, so a
 * copy with a new server, episode, audio mode, position or resolved id yields a new URL.
 * engineType is derived from activeStreamUrl, which prefers a trailer over the server stream.
 */
package tech.cyrinix.app.core.playback

import tech.cyrinix.app.core.models.AudioMode
import tech.cyrinix.app.core.models.MediaContentType
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.core.models.StreamServer
import tech.cyrinix.app.core.providers.StreamProviderEngine

data class PlaybackSessionState(
    val media: MediaItem,
    val season: Int = 1,
    val episode: Int = 1,
    val selectedServer: StreamServer,
    val availableServers: List<StreamServer>,
    val audioMode: AudioMode = AudioMode.SUB,
    val embedMode: StreamEmbedMode = StreamEmbedMode.DIRECT,
    val aspectRatio: CinemaAspectRatio = CinemaAspectRatio.FIT_16_9,
    val isPlaying: Boolean = true,
    val isBuffering: Boolean = true,
    val isTheaterLightsOff: Boolean = false,
    val isPlayingTrailer: Boolean = false,
    val trailerKey: String? = null,
    val sleepTimerMinutes: Int? = null,
    val playbackSpeed: Float = 1.0f,
    val positionSeconds: Double = 0.0,
    val durationSeconds: Double = 1_800.0,
    val reloadToken: Int = 0,
    val resolvedAnilistId: Int? = null,
    val resolvedMalId: Int? = null,
    val failedServers: Set<String> = emptySet(),
    val errorMessage: String? = null
) {
    /**
     * True only when neither the resolved content type nor the raw mediaType string marks the item
     * as a movie; either one saying movie makes it false.
     */
    val isEpisodic: Boolean
        get() = media.resolvedContentType != MediaContentType.MOVIE && media.mediaType != "movie"

    val activeStreamUrl: String
        get() {
            // A null or blank trailerKey falls through to the server URL even while
            // isPlayingTrailer is true.
            if (isPlayingTrailer && !trailerKey.isNullOrBlank()) {
                return "https://www.youtube.com/embed/$trailerKey?autoplay=1&playsinline=1&rel=0&modestbranding=1"
            }

            return StreamProviderEngine.buildStreamURL(
                selectedServer,
                media,
                season,
                episode,
                audioMode,
                positionSeconds,
                resolvedAnilistId,
                resolvedMalId
            )
        }

    /**
     * Reads activeStreamUrl again on each access, so a trailer URL goes through the same check as
     * a server URL.
     */
    val engineType: PlaybackEngineType
        get() = if (StreamProviderEngine.isDirectNativeStreamUrl(activeStreamUrl)) {
            PlaybackEngineType.NATIVE_EXOPLAYER_OR_AVPLAYER
        } else {
            PlaybackEngineType.AD_SHIELDED_STREAM_CONTAINER
        }
}
