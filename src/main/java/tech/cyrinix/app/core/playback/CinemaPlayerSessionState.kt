/*
 * Holds the immutable player session snapshot that CinemaPlayerEngine publishes. Its defaults
 * describe a session before initializeSession runs: an empty URL, isLoading true and a 30-minute
 * duration.
 */
package tech.cyrinix.app.core.playback

import tech.cyrinix.app.core.models.AudioMode
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.core.models.StreamServer
import tech.cyrinix.app.core.providers.StreamProviderEngine

/**
 * Every change goes through copy or a fresh instance. failedServers holds server names, not
 * StreamServer objects.
 */
data class CinemaPlayerSessionState(
    val media: MediaItem = MediaItem(id = 0, title = ""),
    val season: Int = 1,
    val episode: Int = 1,
    val audioMode: AudioMode = AudioMode.SUB,
    val activeServer: StreamServer = StreamProviderEngine.movieServers.first(),
    val resolvedStreamUrl: String = "",
    val playbackMode: StreamPlaybackMode = StreamPlaybackMode.NATIVE_HLS_MP4,
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val elapsedSeconds: Double = 0.0,
    val durationSeconds: Double = 30.0 * 60.0,
    val anilistId: Int? = null,
    val malId: Int? = null,
    val failedServers: Set<String> = emptySet()
)
