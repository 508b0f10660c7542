package tech.cyrinix.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import tech.cyrinix.app.core.database.CyriNixRepository
import tech.cyrinix.app.core.models.AudioMode
import tech.cyrinix.app.core.models.ContinueWatchingEntry
import tech.cyrinix.app.core.models.EpisodeItem
import tech.cyrinix.app.core.models.MediaContentType
import tech.cyrinix.app.core.models.MediaDetailBundle
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.core.network.CyriNixNetworkService
import tech.cyrinix.app.core.providers.StreamProviderEngine
import tech.cyrinix.app.integrations.SystemIntegrationController

class CyriNixAppViewModel constructor(
    private val networkService: CyriNixNetworkService,
    private val repository: CyriNixRepository,
    private val systemIntegrations: SystemIntegrationController,
    private val autoLoadInitialCatalogs: Boolean,
    private val enforceBackendGate: Boolean,
) : ViewModel() {
    private val _runtimeDisconnectedDuringPlayback = MutableStateFlow(false)
    private val _heroTrailers = MutableStateFlow<Map<Int, String>>(emptyMap())
    val heroTrailers: StateFlow<Map<Int, String>> = _heroTrailers

    private val selectedMediaItem: StateFlow<MediaItem?> = MutableStateFlow<MediaItem?>(null)
    private val _selectedDetailBundle = MutableStateFlow<MediaDetailBundle?>(null)
    private val _selectedSeasonNumber = MutableStateFlow<Int>(1)
    private val _seasonEpisodes = MutableStateFlow<List<EpisodeItem>>(emptyList())
    private val _resolvedAnimeIds = MutableStateFlow<Pair<Int, Int>?>(null)
    private val _showSettingsSheet = MutableStateFlow<Boolean>(false)
    /**
     * Kept only in memory for this ViewModel's lifetime and never cleared here.
     */
    private val completedPlaybackKeysInSession = mutableSetOf<String>()

    fun launchCinemaPlayer(item: MediaItem, seasonNumber: Int, episodeNumber: Int) {
        if (!isBackendReady()) return
        // When the gate is on and this content type has no servers, this reconnects instead of
        // playing and skips haptics, indexing and telemetry.
        if (enforceBackendGate && StreamProviderEngine.servers(item.resolvedContentType).isEmpty()) {
            connectAndInitializeBackend(true)
            return
        }
        systemIntegrations.impactMedium()
        systemIntegrations.indexMediaItem(item)
        repository.startPlayback(item, seasonNumber, episodeNumber, repository.preferredAudioMode.value)
        emitTelemetryEvent(
            event = "playback_start",
            category = "streaming",
            mediaId = item.id,
            mediaType = item.resolvedContentType.rawValue,
            title = item.displayTitle,
            serverName = repository.preferredServerName.value,
        )
        // Details are fetched only when no bundle is held or the item differs. This path returns
        // early, so the season check below runs only when details are already loaded.
        if (autoLoadInitialCatalogs && (_selectedDetailBundle.value == null || selectedMediaItem.value?.id != item.id)) {
            viewModelScope.launch {
                // Failures are swallowed. Steps already done stay applied, so a failed anime ID
                // lookup still leaves the new bundle and episodes in place.
                runCatching {
                    val detailBundle = networkService.fetchDetails(item)
                    _selectedDetailBundle.value = detailBundle
                    // Season 1 comes from the detail bundle. Another season is fetched only when
                    // no episodes are held; otherwise the current list is kept as is.
                    val episodes = if (seasonNumber == 1 || _seasonEpisodes.value.isEmpty()) {
                        if (seasonNumber == 1) detailBundle.episodes
                        else networkService.fetchSeasonEpisodes(item.id, seasonNumber)
                    } else _seasonEpisodes.value
                    _seasonEpisodes.value = episodes
                    _selectedSeasonNumber.value = seasonNumber
                    detailBundle.trailerKey?.let { key ->
                        _heroTrailers.value = _heroTrailers.value + (item.id to key)
                    }
                    if (item.resolvedContentType == MediaContentType.ANIME) {
                        val ids = networkService.resolveAnimeExternalIds(item.displayTitle)
                        _resolvedAnimeIds.value = ids
                    }
                }
            }
            return
        }
        if (_selectedSeasonNumber.value != seasonNumber) {
            selectSeason(seasonNumber)
        }
    }

    fun selectSeasonForPlayer(mediaId: Int, seasonNumber: Int) {
        systemIntegrations.selectionChanged()
        _selectedSeasonNumber.value = seasonNumber
        viewModelScope.launch {
            // On failure the list becomes empty. The season number is set before the fetch, so the
            // old episodes show under the new season until it finishes.
            val episodes = runCatching { networkService.fetchSeasonEpisodes(mediaId, seasonNumber) }.getOrDefault(emptyList())
            _seasonEpisodes.value = episodes
        }
    }

    fun closeCinemaPlayer() {
        systemIntegrations.endPlaybackActivity()
        repository.closePlayback()
        if (!isBackendReady()) {
            _runtimeDisconnectedDuringPlayback.value = false
        }
    }

    fun toggleWatchlist(item: MediaItem) {
        if (!isBackendReady()) return
        val nowAdded = repository.toggleWatchlist(item)
        if (nowAdded) systemIntegrations.notificationSuccess() else systemIntegrations.impactLight()
        emitTelemetryEvent(
            event = if (nowAdded) "watchlist_add" else "watchlist_remove",
            category = "discovery",
            mediaId = item.id,
            mediaType = item.resolvedContentType.rawValue,
            title = item.displayTitle,
        )
        // Cloud sync runs only when a non-blank auth token is held.
        if (!repository.cloudAuthToken.value.isNullOrBlank()) synchronizeWithCloud()
    }

    fun scheduleWatchReminder(item: MediaItem) {
        systemIntegrations.notificationSuccess()
        systemIntegrations.scheduleWatchReminder(item, 5L)
    }

    fun shareMedia(item: MediaItem) {
        systemIntegrations.impactLight()
        systemIntegrations.shareMediaItem(item)
    }

    fun setShowWatchlistSheet(visible: Boolean) {
        // Hiding is always allowed. Only opening requires a ready backend.
        if (visible && !isBackendReady()) return
        systemIntegrations.selectionChanged()
        repository.setWatchlistSheetVisible(visible)
    }

    fun setShowSettingsSheet(visible: Boolean) {
        if (visible && !isBackendReady()) return
        systemIntegrations.selectionChanged()
        _showSettingsSheet.value = visible
        // Device and session lists are refreshed only when opening with a non-blank cloud token.
        if (visible && !repository.cloudAuthToken.value.isNullOrBlank()) {
            refreshRegisteredDevices()
            refreshActiveSessions()
        }
    }

    fun setAudioMode(mode: AudioMode) {
        systemIntegrations.selectionChanged()
        repository.setPreferredAudio(mode)
        syncPreferencesToBackend()
    }

    fun recordPlaybackProgress(
        item: MediaItem,
        season: Int,
        episode: Int,
        serverName: String,
        elapsedSeconds: Double,
        durationSeconds: Double,
    ) {
        repository.recordProgress(item, season, episode, elapsedSeconds, durationSeconds)
        // Minutes are truncated, so 119 s gives position 1. Duration is kept at least 1, so a 45 s
        // item reports 1 rather than 0.
        systemIntegrations.updatePlaybackActivity(
            positionMinutes = (elapsedSeconds / 60.0).toInt(),
            durationMinutes = (durationSeconds / 60.0).toInt().coerceAtLeast(1),
            isPlaying = true,
            serverName = serverName,
        )
        // Report completion only once per episode in this session
        if (durationSeconds > 0 && (elapsedSeconds / durationSeconds) >= 0.9) {
            // Key shape is "<rawValue>:<id>:s<season>:e<episode>". For example, id 42, season 2,
            // episode 5 ends in ":42:s2:e5".
            val completionKey = "${item.resolvedContentType.rawValue}:${item.id}:s$season:e$episode"
            // add returns false for a key already seen, so later progress past 90% emits nothing.
            // For example, with a 2700 s duration, completion fires once elapsed reaches 2430 s.
            if (completedPlaybackKeysInSession.add(completionKey)) {
                emitTelemetryEvent(
                    event = "playback_completed",
                    category = "streaming",
                    mediaId = item.id,
                    mediaType = item.resolvedContentType.rawValue,
                    title = item.displayTitle,
                    serverName = serverName,
                    watchSeconds = elapsedSeconds.toInt(),
                    durationSeconds = durationSeconds.toInt(),
                )
            }
        }
    }

    fun resumeContinueWatching(entry: ContinueWatchingEntry) {
        if (!isBackendReady()) return
        emitTelemetryEvent(
            event = "continue_watching_resumed",
            category = "streaming",
            mediaId = entry.media.id,
            mediaType = entry.media.resolvedContentType.rawValue,
            title = entry.media.displayTitle,
            watchSeconds = entry.elapsedSeconds.toInt(),
            durationSeconds = entry.durationSeconds.toInt(),
        )
        // This also emits playback_start if the launch passes its own checks, so one resume yields
        // two events.
        launchCinemaPlayer(entry.media, entry.season, entry.episode)
    }

    fun removeContinueWatching(mediaId: Int) {
        if (!isBackendReady()) return
        systemIntegrations.impactLight()
        repository.removeContinueWatching(mediaId)
        if (!repository.cloudAuthToken.value.isNullOrBlank()) synchronizeWithCloud()
    }

}
