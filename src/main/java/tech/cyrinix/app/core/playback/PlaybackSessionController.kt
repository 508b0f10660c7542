/*
 * Holds one playback session's state in a StateFlow and changes it only by replacing the whole
 * value with a modified copy. The server list and the starting server come from
 * StreamProviderEngine, chosen by the media's content type. Actions that need the player to load
 * again set isBuffering, and most also leave trailer mode and increment reloadToken. onStreamReady
 * later clears buffering. Viewing preferences such as aspect ratio, lights, sleep timer and speed
 * change state without touching reloadToken.
 */
package tech.cyrinix.app.core.playback

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import tech.cyrinix.app.core.models.AudioMode
import tech.cyrinix.app.core.models.PlaybackLaunchRequest
import tech.cyrinix.app.core.models.StreamServer
import tech.cyrinix.app.core.providers.StreamProviderEngine

class PlaybackSessionController(
    request: PlaybackLaunchRequest,
    preferredServerName: String? = null,
) {
    private val servers = StreamProviderEngine.servers(request.media.resolvedContentType)
    private val initialServer = StreamProviderEngine.resolvePreferredServer(
        contentType = request.media.resolvedContentType,
        preferredName = preferredServerName,
        audioMode = request.audioMode,
    )
    /**
     * Season and episode are clamped to at least 1, so a request for season 0 starts at season 1.
     * The saved position starts at the request's resume point.
     */
    private val _state = MutableStateFlow(
        PlaybackSessionState(
            media = request.media,
            season = request.season.coerceAtLeast(1),
            episode = request.episode.coerceAtLeast(1),
            selectedServer = initialServer,
            availableServers = servers,
            audioMode = request.audioMode,
            positionSeconds = request.resumeSeconds,
        )
    )
    val state: StateFlow<PlaybackSessionState> = _state.asStateFlow()

    /**
     * Clears any error and increments reloadToken. It does not add anything to failedServers.
     */
    fun selectServer(server: StreamServer) {
        _state.value = _state.value.copy(
            selectedServer = server,
            isBuffering = true,
            isPlayingTrailer = false,
            errorMessage = null,
            reloadToken = _state.value.reloadToken + 1,
        )
    }

    /**
     * With markCurrentFailed, the current server's name is added to failedServers before the
     * engine picks the next server. For example, if failedServers holds "A" and the current server
     * is "B", the engine receives both names. The chosen server is stored and also returned to the
     * caller.
     */
    fun switchToNextServer(markCurrentFailed: Boolean = false): StreamServer {
        val currentState = _state.value
        val failedServers = if (markCurrentFailed) {
            currentState.failedServers + currentState.selectedServer.name
        } else {
            currentState.failedServers
        }
        val nextServer = StreamProviderEngine.nextFallbackServer(
            contentType = currentState.media.resolvedContentType,
            currentServerName = currentState.selectedServer.name,
            failedServers = failedServers,
        )
        _state.value = currentState.copy(
            selectedServer = nextServer,
            failedServers = failedServers,
            isBuffering = true,
            isPlayingTrailer = false,
            errorMessage = null,
            reloadToken = currentState.reloadToken + 1,
        )
        return nextServer
    }

    /**
     * Always resets the position to 0 and clamps both numbers to at least 1. It does no isEpisodic
     * check of its own.
     */
    fun selectSeasonAndEpisode(season: Int, episode: Int) {
        _state.value = _state.value.copy(
            season = season.coerceAtLeast(1),
            episode = episode.coerceAtLeast(1),
            isBuffering = true,
            isPlayingTrailer = false,
            positionSeconds = 0.0,
            reloadToken = _state.value.reloadToken + 1,
        )
    }

    /**
     * Has no upper bound: episode 5 becomes 6 whatever the season's length. Non-episodic media is
     * left unchanged.
     */
    fun nextEpisode() {
        val currentState = _state.value
        if (!currentState.isEpisodic) return
        selectSeasonAndEpisode(currentState.season, currentState.episode + 1)
    }

    fun previousEpisode() {
        val currentState = _state.value
        // Stops at episode 1 and never moves back into the previous season.
        if (!currentState.isEpisodic || currentState.episode <= 1) return
        selectSeasonAndEpisode(currentState.season, currentState.episode - 1)
    }

    /**
     * Triggers a reload but keeps the currently selected server.
     */
    fun setAudioMode(mode: AudioMode) {
        _state.value = _state.value.copy(
            audioMode = mode,
            isBuffering = true,
            isPlayingTrailer = false,
            reloadToken = _state.value.reloadToken + 1,
        )
    }

    fun toggleEmbedMode() {
        // DIRECT switches to EMBED; any other value becomes DIRECT.
        val nextMode = if (_state.value.embedMode == StreamEmbedMode.DIRECT) StreamEmbedMode.EMBED else StreamEmbedMode.DIRECT
        _state.value = _state.value.copy(
            embedMode = nextMode,
            isBuffering = true,
            isPlayingTrailer = false,
            reloadToken = _state.value.reloadToken + 1,
        )
    }

    fun toggleAspectRatio() {
        _state.value = _state.value.copy(
            aspectRatio = if (_state.value.aspectRatio == CinemaAspectRatio.FIT_16_9) {
                CinemaAspectRatio.SCOPE_21_9
            } else {
                CinemaAspectRatio.FIT_16_9
            },
        )
    }

    fun toggleTheaterLightsOff() {
        _state.value = _state.value.copy(
            isTheaterLightsOff = !_state.value.isTheaterLightsOff,
        )
    }

    /**
     * The value is stored as given, including null.
     */
    fun setSleepTimer(minutes: Int?) {
        _state.value = _state.value.copy(
            sleepTimerMinutes = minutes,
        )
    }

    fun setPlaybackSpeed(speed: Float) {
        _state.value = _state.value.copy(
            playbackSpeed = speed.coerceIn(0.5f, 2f),
        )
    }

    /**
     * Only stores the key. toggleTrailerPlayback does nothing until the key is non-blank.
     */
    fun setTrailerKey(key: String?) {
        _state.value = _state.value.copy(
            trailerKey = key,
        )
    }

    fun toggleTrailerPlayback() {
        // A null or blank trailer key leaves state untouched.
        if (_state.value.trailerKey.isNullOrBlank()) return
        _state.value = _state.value.copy(
            isPlayingTrailer = !_state.value.isPlayingTrailer,
            isBuffering = true,
            reloadToken = _state.value.reloadToken + 1,
        )
    }

    fun setResolvedAnimeIds(anilistId: Int?, malId: Int?) {
        _state.value = _state.value.copy(
            resolvedAnilistId = anilistId,
            resolvedMalId = malId,
        )
    }

    /**
     * Leaves reloadToken as it is, so marking the stream ready never triggers another load.
     */
    fun onStreamReady() {
        _state.value = _state.value.copy(
            isBuffering = false,
            errorMessage = null,
        )
    }

    /**
     * A negative elapsed time is stored as 0. The duration has a floor of 60, so a reported 0 or
     * 30 seconds is stored as 60.
     */
    fun updatePlaybackPosition(elapsedSeconds: Double, durationSeconds: Double) {
        _state.value = _state.value.copy(
            positionSeconds = elapsedSeconds.coerceAtLeast(0.0),
            durationSeconds = durationSeconds.coerceAtLeast(60.0),
        )
    }
}
