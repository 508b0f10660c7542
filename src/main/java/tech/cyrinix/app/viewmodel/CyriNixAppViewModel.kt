package tech.cyrinix.app.viewmodel

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.collections.List
import kotlin.collections.Map
import kotlin.Pair
import tech.cyrinix.app.core.database.CyriNixRepository
import tech.cyrinix.app.core.models.EpisodeItem
import tech.cyrinix.app.core.models.HomeCatalogBundle
import tech.cyrinix.app.core.models.HomeFeedFilter
import tech.cyrinix.app.core.models.MediaDetailBundle
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.core.models.PlaybackLaunchRequest
import tech.cyrinix.app.core.models.CyriNixTab
import tech.cyrinix.app.core.network.BackendConnectionState
import tech.cyrinix.app.core.network.BackendDiagnostics
import tech.cyrinix.app.core.network.PlatformAnnouncementItem
import tech.cyrinix.app.core.network.PlatformDeviceItem
import tech.cyrinix.app.core.network.PlatformSessionItem
import tech.cyrinix.app.core.network.CyriNixNetworkService
import tech.cyrinix.app.core.network.CyriNixPlatformApiClient
import tech.cyrinix.app.core.providers.StreamProviderEngine
import tech.cyrinix.app.integrations.SystemIntegrationController

/**
 * Holds the UI state for every tab, the detail sheet, search, announcements and cloud sync. When
 * enforceBackendGate is not passed, it follows autoLoadInitialCatalogs, so turning off auto-load
 * also turns off the backend gate.
 */
class CyriNixAppViewModel(
    private val networkService: CyriNixNetworkService,
    val repository: CyriNixRepository,
    val systemIntegrations: SystemIntegrationController,
    val platformApiClient: CyriNixPlatformApiClient = CyriNixPlatformApiClient(),
    val platformName: String = "android",
    val appVersionName: String = "4.0.0",
    private val autoLoadInitialCatalogs: Boolean = true,
    private val enforceBackendGate: Boolean = autoLoadInitialCatalogs,
) : ViewModel() {

    /**
     * Owned by the repository, so tab changes made through the repository appear here without this
     * ViewModel writing them.
     */
    val selectedTab: StateFlow<CyriNixTab> = repository.selectedTab

    /**
     * With the gate enforced, the state starts at INITIALIZING_CONNECTION. Without the gate it
     * starts at CONNECTED_AND_READY, so the UI never waits on a connection.
     */
    private val _connectionState = MutableStateFlow(
        if (enforceBackendGate) BackendConnectionState.INITIALIZING_CONNECTION else BackendConnectionState.CONNECTED_AND_READY,
    )
    val connectionState = _connectionState.asStateFlow()

    /**
     * Seeded from the client's URL validation before any network call. An invalid URL shows up at
     * once as CONFIGURATION_ERROR with the validator's message, and a valid one leaves errorCode
     * null.
     */
    private val _diagnostics = MutableStateFlow(
        BackendDiagnostics(
            host = platformApiClient.urlValidation.host,
            resolvedBaseUrl = platformApiClient.baseUrl,
            errorCode = if (platformApiClient.urlValidation.isValid) null else "CONFIGURATION_ERROR",
            errorMessage = platformApiClient.urlValidation.errorMessage,
            appVersion = appVersionName
        ),
    )
    val diagnostics = _diagnostics.asStateFlow()

    private val _isRetryingConnection = MutableStateFlow(false)
    val isRetryingConnection = _isRetryingConnection.asStateFlow()

    private val _runtimeDisconnectedDuringPlayback = MutableStateFlow(false)
    val runtimeDisconnectedDuringPlayback = _runtimeDisconnectedDuringPlayback.asStateFlow()

    private var connectionJob: Job? = null
    private var lastAttemptCount = 0
    private var lastForegroundProbeEpochMs = 0L

    /**
     * This is always true when the gate is off, whatever _connectionState holds.
     */
    val isBackendReady: Boolean
        get() = !enforceBackendGate || _connectionState.value == BackendConnectionState.CONNECTED_AND_READY

    // Home Tab Feed States
    private val _homeFeed = MutableStateFlow<HomeCatalogBundle?>(null)
    val homeFeed = _homeFeed.asStateFlow()

    /**
     * Starts true, unlike the other tabs' loading flags, so Home shows loading rather than an
     * empty feed before the first fetch.
     */
    private val _isHomeLoading = MutableStateFlow(true)
    val isHomeLoading = _isHomeLoading.asStateFlow()

    private val _homeError = MutableStateFlow<String?>(null)
    val homeError = _homeError.asStateFlow()

    private val _homeCategoryFilter = MutableStateFlow(HomeFeedFilter.ALL)
    val homeCategoryFilter = _homeCategoryFilter.asStateFlow()

    private val _heroLogos = MutableStateFlow<Map<Int, String?>>(emptyMap())
    val heroLogos = _heroLogos.asStateFlow()

    private val _heroTrailers = MutableStateFlow<Map<Int, String?>>(emptyMap())
    val heroTrailers = _heroTrailers.asStateFlow()

    // Movies Tab Catalog States
    private val _moviesCatalog = MutableStateFlow<List<MediaItem>>(emptyList())
    val moviesCatalog = _moviesCatalog.asStateFlow()

    private val _moviesGenreId = MutableStateFlow<String?>(null)
    val moviesGenreId = _moviesGenreId.asStateFlow()

    private val _moviesSortOrder = MutableStateFlow(CatalogSortOption.POPULAR)
    val moviesSortOrder = _moviesSortOrder.asStateFlow()

    /**
     * Page numbers start at 1. The page is private, so only this ViewModel moves it.
     */
    private val _moviesPage = MutableStateFlow(1)

    private val _isMoviesLoading = MutableStateFlow(false)
    val isMoviesLoading = _isMoviesLoading.asStateFlow()

    private val _moviesError = MutableStateFlow<String?>(null)
    val moviesError = _moviesError.asStateFlow()

    // TV Shows Tab Catalog States
    private val _seriesCatalog = MutableStateFlow<List<MediaItem>>(emptyList())
    val seriesCatalog = _seriesCatalog.asStateFlow()

    private val _seriesGenreId = MutableStateFlow<String?>(null)
    val seriesGenreId = _seriesGenreId.asStateFlow()

    private val _seriesSortOrder = MutableStateFlow(CatalogSortOption.POPULAR)
    val seriesSortOrder = _seriesSortOrder.asStateFlow()

    private val _seriesPage = MutableStateFlow(1)

    private val _isSeriesLoading = MutableStateFlow(false)
    val isSeriesLoading = _isSeriesLoading.asStateFlow()

    private val _seriesError = MutableStateFlow<String?>(null)
    val seriesError = _seriesError.asStateFlow()

    // Anime Tab Catalog States
    private val _animeCatalog = MutableStateFlow<List<MediaItem>>(emptyList())
    val animeCatalog = _animeCatalog.asStateFlow()

    /**
     * The type allows null, but the filter starts at false, not null.
     */
    private val _animeIsMovieFilter = MutableStateFlow<Boolean?>(false)
    val animeIsMovieFilter = _animeIsMovieFilter.asStateFlow()

    private val _animeSortOrder = MutableStateFlow(CatalogSortOption.POPULAR)
    val animeSortOrder = _animeSortOrder.asStateFlow()

    private val _animePage = MutableStateFlow(1)

    private val _isAnimeLoading = MutableStateFlow(false)
    val isAnimeLoading = _isAnimeLoading.asStateFlow()

    private val _animeError = MutableStateFlow<String?>(null)
    val animeError = _animeError.asStateFlow()

    // Search States
    private val _searchQuery = MutableStateFlow("")
    val searchQuery = _searchQuery.asStateFlow()

    private val _searchResults = MutableStateFlow<List<MediaItem>>(emptyList())
    val searchResults = _searchResults.asStateFlow()

    private val _isSearching = MutableStateFlow(false)
    val isSearching = _isSearching.asStateFlow()

    private val _searchError = MutableStateFlow<String?>(null)
    val searchError = _searchError.asStateFlow()

    private var searchJob: Job? = null

    // Detail Sheet States
    val selectedMediaItem = repository.activeDetailItem

    private val _selectedDetailBundle = MutableStateFlow<MediaDetailBundle?>(null)
    val selectedDetailBundle = _selectedDetailBundle.asStateFlow()

    /**
     * Starts at season 1 before any detail bundle is loaded.
     */
    private val _selectedSeasonNumber = MutableStateFlow(1)
    val selectedSeasonNumber = _selectedSeasonNumber.asStateFlow()

    private val _seasonEpisodes = MutableStateFlow<List<EpisodeItem>>(emptyList())
    val seasonEpisodes = _seasonEpisodes.asStateFlow()

    /**
     * Both ids are null until they are resolved.
     */
    private val _resolvedAnimeIds = MutableStateFlow<Pair<Int?, Int?>>(null to null)
    val resolvedAnimeIds = _resolvedAnimeIds.asStateFlow()

    private val _isDetailLoading = MutableStateFlow(false)
    val isDetailLoading = _isDetailLoading.asStateFlow()

    private val _detailError = MutableStateFlow<String?>(null)
    val detailError = _detailError.asStateFlow()

    private val _showSettingsSheet = MutableStateFlow(false)
    val showSettingsSheet = _showSettingsSheet.asStateFlow()

    // Player session launch state
    val activePlaybackRequest: StateFlow<PlaybackLaunchRequest?> = repository.activePlaybackRequest

    // Platform announcements
    private val _platformAnnouncements = MutableStateFlow<List<PlatformAnnouncementItem>>(emptyList())
    val platformAnnouncements = _platformAnnouncements.asStateFlow()

    private val _selectedAnnouncement = MutableStateFlow<PlatformAnnouncementItem?>(null)
    val selectedAnnouncement = _selectedAnnouncement.asStateFlow()

    /**
     * These are plain sets rather than flows, so the UI cannot observe them. They last only as
     * long as this ViewModel and are not persisted.
     */
    private val viewedAnnouncementIdsInSession: MutableSet<String> = mutableSetOf()
    private val completedPlaybackKeysInSession: MutableSet<String> = mutableSetOf()

    private val _maintenanceNotice = MutableStateFlow<String?>(null)
    val maintenanceNotice = _maintenanceNotice.asStateFlow()

    private val _latestReleaseNotes = MutableStateFlow<String?>(null)
    val latestReleaseNotes = _latestReleaseNotes.asStateFlow()

    // Cloud sync and account device states
    private val _cloudSyncStatusMessage = MutableStateFlow<String?>(null)
    val cloudSyncStatusMessage = _cloudSyncStatusMessage.asStateFlow()

    private val _cloudSyncError = MutableStateFlow<String?>(null)
    val cloudSyncError = _cloudSyncError.asStateFlow()

    private val _isCloudSyncBusy = MutableStateFlow(false)
    val isCloudSyncBusy = _isCloudSyncBusy.asStateFlow()

    private val _registeredDevices = MutableStateFlow<List<PlatformDeviceItem>>(emptyList())
    val registeredDevices = _registeredDevices.asStateFlow()

    private val _activeSessions = MutableStateFlow<List<PlatformSessionItem>>(emptyList())
    val activeSessions = _activeSessions.asStateFlow()

    init {
        if (autoLoadInitialCatalogs) {
            // This sets a flag on the shared StreamProviderEngine object, so it affects every user
            // of the engine, not just this ViewModel. It is set before the connection starts.
            StreamProviderEngine.requireRemoteConfiguration = true
            // Runs only when autoLoadInitialCatalogs is true, so with auto-load off nothing
            // connects here and the engine flag keeps its previous value.
            connectAndInitializeBackend(false, false)
        }
    }
}
