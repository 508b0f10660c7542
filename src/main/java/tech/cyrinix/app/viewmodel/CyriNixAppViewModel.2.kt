package tech.cyrinix.app.viewmodel

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import tech.cyrinix.app.core.models.EpisodeItem
import tech.cyrinix.app.core.models.MediaDetailBundle
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.core.models.PlaybackLaunchRequest
import tech.cyrinix.app.core.network.BackendConnectionState
import tech.cyrinix.app.core.network.PlatformAnnouncementItem
import tech.cyrinix.app.core.network.PlatformDeviceItem
import tech.cyrinix.app.core.network.PlatformSessionItem

/**
 * Holds the app's UI state flows and drives the foreground and retry handling
 * of the backend connection.
 */
class CyriNixAppViewModel : ViewModel() {
  private var connectionJob: Job? = null
  /**
   * Starting at 0 means the first foregrounding is never throttled.
   */
  private var lastForegroundProbeEpochMs: Long = 0L
  private val enforceBackendGate: Boolean

  private val _connectionState: MutableStateFlow<BackendConnectionState>

  val animeSortOrder: StateFlow<CatalogSortOption>
  val isAnimeLoading: StateFlow<Boolean>
  val animeError: StateFlow<String?>

  val searchQuery: StateFlow<String>
  val searchResults: StateFlow<List<MediaItem>>
  val isSearching: StateFlow<Boolean>
  val searchError: StateFlow<String?>

  val selectedMediaItem: StateFlow<MediaItem?>
  val selectedDetailBundle: StateFlow<MediaDetailBundle?>
  val selectedSeasonNumber: StateFlow<Int?>
  val seasonEpisodes: StateFlow<List<EpisodeItem>>
  val resolvedAnimeIds: StateFlow<Pair<Int, Int>?>
  val isDetailLoading: StateFlow<Boolean>
  val detailError: StateFlow<String?>

  val showSettingsSheet: StateFlow<Boolean>

  val activePlaybackRequest: StateFlow<PlaybackLaunchRequest?>

  val platformAnnouncements: StateFlow<List<PlatformAnnouncementItem>>
  val selectedAnnouncement: StateFlow<PlatformAnnouncementItem?>
  val maintenanceNotice: StateFlow<String?>
  val latestReleaseNotes: StateFlow<String?>

  val cloudSyncStatusMessage: StateFlow<String?>
  val cloudSyncError: StateFlow<String?>
  val isCloudSyncBusy: StateFlow<Boolean>
  val registeredDevices: StateFlow<List<PlatformDeviceItem>>
  val activeSessions: StateFlow<List<PlatformSessionItem>>

  fun onAppForegrounded() {
    // With the gate off, foregrounding never probes and the throttle stamp stays unchanged.
    if (!enforceBackendGate) return
    val now = Clock.System.now().toEpochMilliseconds()
    // Throttle probes when the app is foregrounded repeatedly in a short time.
    if (now - lastForegroundProbeEpochMs < 4_000L) return
    // The stamp moves only when a probe runs, so the 4-second window counts from the last probe.
    // Foregrounding at 10_000 probes, at 13_000 is skipped, and at 14_000 probes again.
    lastForegroundProbeEpochMs = now

    // A ready connection is only revalidated, a terminal error gets a full reconnect, and any
    // other state is left alone.
    if (_connectionState.value == BackendConnectionState.CONNECTED_AND_READY) {
      connectAndInitializeBackend(isForegroundRevalidation = true)
    } else if (_connectionState.value.isTerminalError) {
      connectAndInitializeBackend()
    }
  }

  fun retryBackendConnection(useBackoffDelay: Boolean = false) {
    // Backoff delay is off unless the caller asks for it.
    connectAndInitializeBackend(isManualRetry = true, useBackoffDelay = useBackoffDelay)
  }

  /**
   * Returns at once when no connection job has been started.
   */
  suspend fun awaitPendingConnection() {
    connectionJob?.join()
  }
}
