/*
 * Keeps one player session as an immutable CinemaPlayerSessionState in a StateFlow, which
 * observers read through state. Each public method reads the current value, builds a new stream
 * URL where needed through StreamProviderEngine, and publishes a replacement state. Callers are
 * expected to call initializeSession first, since the other methods reuse the media, season,
 * episode and IDs stored there. The playback layer then reports back through markLoading,
 * markStreamReady, updateProgress and onStreamErrorAndFailover. Failed mirrors build up in
 * failedServers until the next initializeSession clears them.
 */
package tech.cyrinix.app.core.playback

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import tech.cyrinix.app.core.models.AudioMode
import tech.cyrinix.app.core.models.MediaContentType
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.core.models.StreamServer
import tech.cyrinix.app.core.providers.StreamProviderEngine

/**
 * Holds the player session state: stream URL resolution, server selection,
 * audio/episode changes and failover to the next mirror.
 */
class CinemaPlayerEngine(
    private val preferredServerName: String? = null
) {
    /**
     * Only this class writes the state. Each write replaces the whole value, so collectors always
     * see a complete snapshot.
     */
    private val _state = MutableStateFlow(CinemaPlayerSessionState())
    val state: StateFlow<CinemaPlayerSessionState> = _state.asStateFlow()

    fun initializeSession(
        media: MediaItem,
        season: Int,
        episode: Int,
        audioMode: AudioMode,
        anilistId: Int?,
        malId: Int?,
        resumeSeconds: Double
    ) {
        val current = _state.value
        
        // Reuse the active server when reopening the same title with a resolved stream
        val server = if (current.media.id == media.id && current.resolvedStreamUrl.isNotBlank()) {
            current.activeServer
        } else {
            StreamProviderEngine.resolvePreferredServer(
                contentType = media.resolvedContentType,
                preferredName = preferredServerName,
                audioMode = audioMode
            )
        }

        // Season and episode are clamped to at least 1 before building the URL and again when
        // stored. For example, season 0 becomes season 1, so the URL and the state agree.
        val streamUrl = StreamProviderEngine.buildStreamURL(
            server = server,
            media = media,
            season = maxOf(1, season),
            episode = maxOf(1, episode),
            audioMode = audioMode,
            resumeSeconds = resumeSeconds,
            resolvedAnilistId = anilistId,
            resolvedMalId = malId
        )

        // This is a placeholder length until updateProgress reports the real one: 7200 s for
        // movies and 1800 s for everything else.
        val duration = if (media.resolvedContentType == MediaContentType.MOVIE) 120.0 * 60.0 else 30.0 * 60.0

        // Builds a new state instead of copying, so old failures and errors are dropped. Only
        // playbackMode carries over, and, while the URL stays the same (it is not reloaded), the
        // loading state and the time watched.
        _state.value = CinemaPlayerSessionState(
            media = media,
            season = maxOf(1, season),
            episode = maxOf(1, episode),
            audioMode = audioMode,
            activeServer = server,
            resolvedStreamUrl = streamUrl,
            playbackMode = current.playbackMode, // Keep selected engine
            isLoading = current.loadingFor(streamUrl),
            errorMessage = null,
            elapsedSeconds = if (streamUrl == current.resolvedStreamUrl) current.elapsedSeconds else maxOf(0.0, resumeSeconds),
            durationSeconds = duration,
            anilistId = anilistId,
            malId = malId,
            failedServers = emptySet()
        )
    }

    /**
     * The current elapsedSeconds is passed as the resume point, so the new server continues where
     * playback stood. failedServers is left as it is.
     */
    fun selectServer(server: StreamServer) {
        val current = _state.value
        val url = StreamProviderEngine.buildStreamURL(
            server = server,
            media = current.media,
            season = current.season,
            episode = current.episode,
            audioMode = current.audioMode,
            resumeSeconds = current.elapsedSeconds,
            resolvedAnilistId = current.anilistId,
            resolvedMalId = current.malId
        )

        // The loading state comes from loadingFor. Picking the server that yields the same URL
        // keeps the current isLoading, and a different URL sets it to true.
        _state.value = current.copy(
            activeServer = server,
            resolvedStreamUrl = url,
            isLoading = current.loadingFor(url),
            errorMessage = null
        )
    }

    /**
     * Unlike onStreamErrorAndFailover, this does not add the current server to failedServers. It
     * only asks for the next candidate and applies it through selectServer.
     */
    fun switchToNextMirror() {
        val current = _state.value
        val nextServer = StreamProviderEngine.nextFallbackServer(
            contentType = current.media.resolvedContentType,
            currentServerName = current.activeServer.name,
            failedServers = current.failedServers
        )
        selectServer(nextServer)
    }

    fun onStreamErrorAndFailover(reason: String?) {
        val current = _state.value
        // The failing server is recorded before the next one is chosen, so nextFallbackServer sees
        // it. For example, active "A" with failed {} gives nextFailed {"A"}.
        val nextFailed = current.failedServers + current.activeServer.name
        val nextServer = StreamProviderEngine.nextFallbackServer(
            contentType = current.media.resolvedContentType,
            currentServerName = current.activeServer.name,
            failedServers = nextFailed
        )

        val url = StreamProviderEngine.buildStreamURL(
            server = nextServer,
            media = current.media,
            season = current.season,
            episode = current.episode,
            audioMode = current.audioMode,
            resumeSeconds = current.elapsedSeconds,
            resolvedAnilistId = current.anilistId,
            resolvedMalId = current.malId
        )

        // isLoading is forced to true even if the URL did not change. A null reason falls back to
        // a message naming the new server.
        _state.value = current.copy(
            activeServer = nextServer,
            resolvedStreamUrl = url,
            isLoading = true,
            errorMessage = reason ?: "Mirror timed out. Switched to ${nextServer.name}.",
            failedServers = nextFailed
        )
    }

    /**
     * The URL is left unchanged. Only the engine choice changes, and the state is marked as
     * loading again.
     */
    fun setPlaybackMode(mode: StreamPlaybackMode) {
        _state.value = _state.value.copy(
            playbackMode = mode,
            isLoading = true,
            errorMessage = null
        )
    }

    fun changeAudioMode(mode: AudioMode) {
        val current = _state.value
        // A server is only replaced when DUB is requested and the active one lacks dub support.
        // Any other case, including a switch back to SUB, keeps the current server.
        val server = if (mode == AudioMode.DUB && !current.activeServer.supportsDub) {
            StreamProviderEngine.resolvePreferredServer(
                contentType = current.media.resolvedContentType,
                preferredName = null,
                audioMode = mode
            )
        } else {
            current.activeServer
        }

        val url = StreamProviderEngine.buildStreamURL(
            server = server,
            media = current.media,
            season = current.season,
            episode = current.episode,
            audioMode = mode,
            resumeSeconds = current.elapsedSeconds,
            resolvedAnilistId = current.anilistId,
            resolvedMalId = current.malId
        )

        _state.value = current.copy(
            audioMode = mode,
            activeServer = server,
            resolvedStreamUrl = url,
            isLoading = current.loadingFor(url),
            errorMessage = null
        )
    }

    fun changeEpisode(season: Int, episode: Int) {
        val current = _state.value
        // A new episode starts from 0 seconds rather than the elapsed time of the previous one,
        // and elapsedSeconds is reset to match.
        val url = StreamProviderEngine.buildStreamURL(
            server = current.activeServer,
            media = current.media,
            season = maxOf(1, season),
            episode = maxOf(1, episode),
            audioMode = current.audioMode,
            resumeSeconds = 0.0,
            resolvedAnilistId = current.anilistId,
            resolvedMalId = current.malId
        )

        _state.value = current.copy(
            season = maxOf(1, season),
            episode = maxOf(1, episode),
            resolvedStreamUrl = url,
            isLoading = current.loadingFor(url),
            errorMessage = null,
            elapsedSeconds = 0.0
        )
    }

    // An unchanged URL is not reloaded, so it keeps its loading state; a new one loads.
    private fun CinemaPlayerSessionState.loadingFor(url: String) = isLoading || url != resolvedStreamUrl

    /**
     * This clears any earlier error along with setting the loading flag.
     */
    fun markLoading() {
        _state.value = _state.value.copy(isLoading = true, errorMessage = null)
    }

    fun markStreamReady() {
        _state.value = _state.value.copy(isLoading = false, errorMessage = null)
    }

    /**
     * Reported values are clamped. An elapsed time of -3 is stored as 0, and a duration of 30 is
     * stored as 60, so the duration never drops below one minute.
     */
    fun updateProgress(elapsedSeconds: Double, durationSeconds: Double) {
        _state.value = _state.value.copy(
            elapsedSeconds = maxOf(0.0, elapsedSeconds),
            durationSeconds = maxOf(60.0, durationSeconds)
        )
    }
}
