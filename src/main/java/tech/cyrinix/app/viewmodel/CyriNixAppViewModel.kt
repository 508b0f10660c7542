/*
 * Drives every screen of the app from one Android ViewModel, behind a connection gate. The gate
 * validates the configured backend URL, checks server readiness and fetches bootstrap
 * configuration. It then applies the maintenance, version and provider rules and revalidates any
 * saved session, and only when it reaches CONNECTED_AND_READY do catalog, search, detail,
 * playback, announcement and account actions run. Screens read private MutableStateFlows through
 * read-only StateFlows, while tab, detail-item, playback and session state live in the repository.
 * Work runs in viewModelScope coroutines, and content-load failures trigger a readiness probe that
 * can send the gate back to an error state. Cloud sync pushes local watchlist, progress, deletion
 * tombstones and preferences, then reconciles the server's merged answer into the repository.
 */
package tech.cyrinix.app.viewmodel

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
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
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import tech.cyrinix.app.core.models.AudioMode
import tech.cyrinix.app.core.models.ContinueWatchingEntry
import tech.cyrinix.app.core.models.MediaContentType
import tech.cyrinix.app.core.network.CloudSyncRequestPayload
import tech.cyrinix.app.core.network.PlatformApiResult
import tech.cyrinix.app.core.network.PlatformBootstrapResponse
import tech.cyrinix.app.core.network.PlatformFailureCategory
import tech.cyrinix.app.core.network.SyncDeviceMetadataPayload
import tech.cyrinix.app.core.network.SyncUserPreferencesPayload
import tech.cyrinix.app.core.network.SyncWatchProgressItemPayload
import tech.cyrinix.app.core.network.SyncWatchlistItemPayload
import tech.cyrinix.app.core.network.TelemetryEventPayload

/**
 * Holds all UI state for one app session. enforceBackendGate defaults to autoLoadInitialCatalogs,
 * so passing autoLoadInitialCatalogs = false also opens the gate unless it is set explicitly.
 * Without auto-loading, the init block does not connect, and announcement interaction reports and
 * telemetry are skipped. platformName selects the iOS or Android block of the bootstrap response
 * and is also sent as the device platform. appVersionName is compared against the bootstrap's
 * version rules.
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
     * Tab selection lives in the repository, so changes go through repository.selectTab rather
     * than a local flow.
     */
    val selectedTab: StateFlow<CyriNixTab> = repository.selectedTab

    /**
     * Without a gate the state starts as CONNECTED_AND_READY, so every isBackendReady check passes
     * from the first call. With a gate it starts at INITIALIZING_CONNECTION, and guarded actions
     * stay blocked until connectAndInitializeBackend reaches ready.
     */
    private val _connectionState = MutableStateFlow(
        if (enforceBackendGate) BackendConnectionState.INITIALIZING_CONNECTION else BackendConnectionState.CONNECTED_AND_READY,
    )
    val connectionState = _connectionState.asStateFlow()

    /**
     * Seeded from the API client's URL validation before any network call, so an invalid
     * configured URL shows CONFIGURATION_ERROR at once. Later attempts replace fields through copy
     * and keep the rest, which is why fields like supportEmail survive a later failure.
     */
    private val _diagnostics = MutableStateFlow(
        BackendDiagnostics(
            configuredHost = platformApiClient.urlValidation.host,
            configuredUrl = platformApiClient.baseUrl,
            errorCode = if (platformApiClient.urlValidation.isValid) null else "CONFIGURATION_ERROR",
            errorMessage = platformApiClient.urlValidation.errorMessage,
            currentVersion = appVersionName
        ),
    )
    val diagnostics = _diagnostics.asStateFlow()

    /**
     * True only while a manual retry is running; the connection job's finally block resets it on
     * every exit, including the early returns of failed steps.
     */
    private val _isRetryingConnection = MutableStateFlow(false)
    val isRetryingConnection = _isRetryingConnection.asStateFlow()

    /**
     * Raised when a gate failure other than expired authentication happens while a playback
     * request is active, so the player stays open in a disconnected state. It is cleared on a
     * successful gate pass, on an expired-auth failure, and when the player closes while the gate
     * is not ready.
     */
    private val _runtimeDisconnectedDuringPlayback = MutableStateFlow(false)
    val runtimeDisconnectedDuringPlayback = _runtimeDisconnectedDuringPlayback.asStateFlow()

    /**
     * The single in-flight gate coroutine: automatic calls return while it is active, manual
     * retries cancel it and start a new one.
     */
    private var connectionJob: Job? = null
    /**
     * Counts consecutive connection attempts since the last success and picks the backoff delay.
     * It is reset to 0 only when an attempt reaches ready, so a run of failures keeps lengthening
     * the wait.
     */
    private var lastAttemptCount = 0
    /**
     * Time of the last accepted foreground probe. It starts at 0, so the first foreground event
     * always passes the 4-second throttle.
     */
    private var lastForegroundProbeEpochMs = 0L

    /**
     * Checked first by nearly every user action that needs the backend. It is true when the gate
     * is disabled or when the state is exactly CONNECTED_AND_READY, so intermediate states like
     * CHECKING_SERVER_AVAILABILITY count as not ready.
     */
    fun isBackendReady(): Boolean =
        !enforceBackendGate || _connectionState.value == BackendConnectionState.CONNECTED_AND_READY

    // Home Tab Feed States
    private val _homeFeed = MutableStateFlow<HomeCatalogBundle?>(null)
    val homeFeed = _homeFeed.asStateFlow()

    /**
     * Starts true so Home shows a loading state before the first fetch has even begun.
     */
    private val _isHomeLoading = MutableStateFlow(true)
    val isHomeLoading = _isHomeLoading.asStateFlow()

    private val _homeError = MutableStateFlow<String?>(null)
    val homeError = _homeError.asStateFlow()

    private val _homeCategoryFilter = MutableStateFlow(HomeFeedFilter.ALL)
    val homeCategoryFilter = _homeCategoryFilter.asStateFlow()

    /**
     * Keyed by media id, and an entry is only added when a lookup returns a logo. An id missing
     * from the map therefore means either not fetched yet or nothing found, and prefetchHeroLogos
     * will try it again next time.
     */
    private val _heroLogos = MutableStateFlow<Map<Int, String?>>(emptyMap())
    val heroLogos = _heroLogos.asStateFlow()

    /**
     * Same keying and rule as the logos, but holding trailer keys; launchCinemaPlayer also writes
     * the detail bundle's trailer key here.
     */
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
     * Last page that loaded successfully, kept private. loadCatalogData only advances it after a
     * fetch succeeds, so a failed page is retried with the same number.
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
     * Nullable three-valued filter passed unchanged to fetchAnimeCatalog. updateCatalogFilter
     * defaults its argument to the current value, so changing only the sort keeps this filter.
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

    /**
     * The pending debounced search. Each new query cancels it, so only the latest text can write
     * results.
     */
    private var searchJob: Job? = null

    // Detail Sheet States
    val selectedMediaItem = repository.activeDetailItem

    private val _selectedDetailBundle = MutableStateFlow<MediaDetailBundle?>(null)
    val selectedDetailBundle = _selectedDetailBundle.asStateFlow()

    /**
     * Defaults to 1 and is reset to 1 whenever a detail sheet opens. After details load it becomes
     * the first valid season, or stays 1 when there is none.
     */
    private val _selectedSeasonNumber = MutableStateFlow(1)
    val selectedSeasonNumber = _selectedSeasonNumber.asStateFlow()

    private val _seasonEpisodes = MutableStateFlow<List<EpisodeItem>>(emptyList())
    val seasonEpisodes = _seasonEpisodes.asStateFlow()

    /**
     * External ids resolved from the display title, filled only for anime. It is reset to (null,
     * null) each time a title opens, so ids from the previous title never carry over.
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
     * Kept in memory per ViewModel instance. Each announcement id is reported as viewed at most
     * once while this instance lives, even when bootstrap runs again on revalidation or retry.
     */
    private val viewedAnnouncementIdsInSession: MutableSet<String> = mutableSetOf()
    /**
     * Keys of episodes already reported as completed by this instance; recordPlaybackProgress
     * builds them and uses set insertion to suppress repeats.
     */
    private val completedPlaybackKeysInSession: MutableSet<String> = mutableSetOf()

    /**
     * Holds the maintenance text while the gate sits in MAINTENANCE_MODE. It is cleared as soon as
     * a bootstrap passes the maintenance check.
     */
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
        // Only auto-loading instances set the shared StreamProviderEngine flag and start the gate.
        // The first attempt is number 1, so no backoff delay applies even though useBackoffDelay
        // keeps its default of true.
        if (autoLoadInitialCatalogs) {
            StreamProviderEngine.requireRemoteConfiguration = true
            connectAndInitializeBackend(false, false)
        }
    }

    /**
     * Does nothing without a gate. A ready app revalidates silently and keeps CONNECTED_AND_READY
     * visible unless a check fails. An app in a terminal error state tries again from the start.
     * An app in an intermediate state is left to its running attempt. Example: a probe at 10,000
     * ms followed by a foreground event at 12,500 ms is skipped, because 2,500 is under 4,000.
     */
    fun onAppForegrounded() {
        if (!enforceBackendGate) return
        val now = Clock.System.now().toEpochMilliseconds()
        // Throttle probes when the app is foregrounded repeatedly in a short time.
        if (now - lastForegroundProbeEpochMs < 4_000L) return
        lastForegroundProbeEpochMs = now

        if (_connectionState.value == BackendConnectionState.CONNECTED_AND_READY) {
            connectAndInitializeBackend(isForegroundRevalidation = true)
        } else if (_connectionState.value.isTerminalError) {
            connectAndInitializeBackend()
        }
    }

    /**
     * Manual retries cancel any running attempt. Backoff is off by default here, so a retry the
     * user asks for starts at once unless the caller requests the delay.
     */
    fun retryBackendConnection(useBackoffDelay: Boolean = false) {
        connectAndInitializeBackend(isManualRetry = true, useBackoffDelay = useBackoffDelay)
    }

    /**
     * Suspends until the current connection attempt ends; returns at once if no attempt was ever
     * started.
     */
    suspend fun awaitPendingConnection() {
        connectionJob?.join()
    }

    /**
     * Runs the gate as ordered steps, each of which can end the attempt through
     * transitionToGateFailure: URL validation, readiness check, bootstrap fetch, maintenance
     * check, version check, provider overrides and provider presence, then profile validation when
     * a token is stored. Only after all of them pass does the state become CONNECTED_AND_READY and
     * the first catalog loads and cloud sync start. The three flags decide whether a running
     * attempt is replaced, whether intermediate states are shown, and whether a delay comes first.
     */
    fun connectAndInitializeBackend(
        isManualRetry: Boolean = false,
        isForegroundRevalidation: Boolean = false,
        useBackoffDelay: Boolean = true
    ) {
        // An automatic call while an attempt runs is dropped rather than queued; a manual retry
        // always proceeds and cancels the old job first.
        if (connectionJob?.isActive == true && !isManualRetry) return
        if (isManualRetry) {
            connectionJob?.cancel()
        }
        connectionJob = viewModelScope.launch {
            if (enforceBackendGate) {
                StreamProviderEngine.requireRemoteConfiguration = true
            }
            lastAttemptCount += 1
            // The counter is copied into a local so that diagnostics and failure reports for this
            // attempt keep its own number.
            val attemptCount = lastAttemptCount

            if (isManualRetry) {
                _isRetryingConnection.value = true
            }

            // The delay uses the previous attempt's number. Attempt 2 waits
            // retryBackoffMsForAttempt(1) = 1000 ms, attempt 3 waits 2000 ms, attempt 4 waits 4000
            // ms, and attempt 5 or later waits 8000 ms. The first attempt never waits.
            if (useBackoffDelay && attemptCount > 1) {
                delay(retryBackoffMsForAttempt(attemptCount - 1))
            }

            try {
                // During a foreground revalidation of a ready app the intermediate states are
                // skipped, so screens guarded by isBackendReady keep working while the checks run.
                // Any failure below still replaces the state.
                val isAlreadyReady = isForegroundRevalidation && _connectionState.value == BackendConnectionState.CONNECTED_AND_READY
                if (!isAlreadyReady) {
                    _connectionState.value = BackendConnectionState.INITIALIZING_CONNECTION
                }

                val validation = platformApiClient.urlValidation
                // An invalid URL closes the gate as an incompatible response with
                // CONFIGURATION_ERROR and no HTTP status, and no request is made.
                if (!validation.isValid) {
                    transitionToGateFailure(
                        state = BackendConnectionState.INVALID_OR_INCOMPATIBLE_RESPONSE,
                        httpStatus = null,
                        errorCode = "CONFIGURATION_ERROR",
                        errorMessage = validation.errorMessage ?: "Invalid backend API configuration.",
                        attemptCount = attemptCount
                    )
                    return@launch
                }

                if (!isAlreadyReady) {
                    _connectionState.value = BackendConnectionState.CHECKING_SERVER_AVAILABILITY
                }

                // A failed readiness check is mapped to a gate state by mapFailureToState and ends
                // the attempt; the cast below is reached only on success.
                val readyResult = platformApiClient.checkServerReadinessResult()
                if (readyResult is PlatformApiResult.Failure) {
                    transitionToGateFailure(
                        state = mapFailureToState(readyResult.category),
                        httpStatus = readyResult.httpStatus,
                        errorCode = readyResult.errorCode,
                        errorMessage = readyResult.message,
                        attemptCount = attemptCount
                    )
                    return@launch
                }
                // Readiness data feeds diagnostics next: the validated normalized URL replaces the
                // raw base URL, and database latency is recorded only when the server reports a
                // database section.
                val readyData = (readyResult as PlatformApiResult.Success).data

                // Update diagnostics with readiness info
                _diagnostics.value = _diagnostics.value.copy(
                    configuredHost = validation.host,
                    configuredUrl = validation.normalizedUrl,
                    lastCheckedEpochMs = Clock.System.now().toEpochMilliseconds(),
                    databaseLatencyMs = readyData.database?.latencyMs,
                    attemptCount = attemptCount
                )

                if (!isAlreadyReady) {
                    _connectionState.value = BackendConnectionState.LOADING_CONFIGURATION
                }

                // The device id comes from the repository for this platform, and the stored token
                // is sent as it stands, which is null when signed out.
                val bootstrapResult = platformApiClient.fetchBootstrapConfigurationResult(
                    platform = platformName,
                    appVersion = appVersionName,
                    deviceId = repository.getOrCreateDeviceId(platformName),
                    bearerToken = repository.cloudAuthToken.value
                )
                if (bootstrapResult is PlatformApiResult.Failure) {
                    transitionToGateFailure(
                        state = mapFailureToState(bootstrapResult.category),
                        httpStatus = bootstrapResult.httpStatus,
                        errorCode = bootstrapResult.errorCode,
                        errorMessage = bootstrapResult.message,
                        attemptCount = attemptCount
                    )
                    return@launch
                }
                val bootstrapData = (bootstrapResult as PlatformApiResult.Success).data
                // Any platform name other than "ios", compared without case, uses the Android
                // block, so "IOS" selects iOS and "web" selects Android. The diagnostics update
                // that follows clears the error fields, records status 200 and turns blank
                // maintenance or release-notes text into null.
                val platformAppConfig = if (platformName.equals("ios", ignoreCase = true)) {
                    bootstrapData.application.ios
                } else {
                    bootstrapData.application.android
                }

                // The error code and message are cleared on a successful bootstrap
                _diagnostics.value = _diagnostics.value.copy(
                    configuredHost = validation.host,
                    configuredUrl = validation.normalizedUrl,
                    httpStatusCode = 200,
                    errorCode = null,
                    errorMessage = null,
                    lastCheckedEpochMs = Clock.System.now().toEpochMilliseconds(),
                    apiVersion = bootstrapData.application.apiVersion,
                    attemptCount = attemptCount,
                    supportEmail = bootstrapData.application.support.email,
                    statusUrl = bootstrapData.application.support.statusUrl,
                    maintenanceMessage = bootstrapData.application.maintenanceMessage.takeIf { it.isNotBlank() },
                    releaseNotes = bootstrapData.application.releaseNotes.takeIf { it.isNotBlank() },
                    updateDownloadUrl = platformAppConfig.downloadUrl,
                    minRequiredVersion = platformAppConfig.minVersion,
                    latestVersion = platformAppConfig.latestVersion,
                    currentVersion = appVersionName,
                )

                // 1. Maintenance Mode Check
                if (bootstrapData.application.maintenanceMode) {
                    // Maintenance clears the remote provider overrides from any earlier bootstrap
                    // before closing the gate.
                    StreamProviderEngine.resetRemoteProviderOverrides()
                    // A blank server message falls back to a built-in text. The same text becomes
                    // the maintenance notice and the diagnostics error message, reported with HTTP
                    // 503.
                    val maintMsg = bootstrapData.application.maintenanceMessage.ifBlank {
                        "CyriNix platform services are undergoing scheduled maintenance. Please check back shortly."
                    }
                    _maintenanceNotice.value = maintMsg
                    transitionToGateFailure(
                        state = BackendConnectionState.MAINTENANCE_MODE,
                        httpStatus = 503,
                        errorCode = "MAINTENANCE_MODE",
                        errorMessage = maintMsg,
                        attemptCount = attemptCount
                    )
                    return@launch
                }

                // Reaching this line means maintenance is off, so a notice left from an earlier
                // attempt is cleared.
                _maintenanceNotice.value = null

                // 2. Update Required Check
                val updateRequired = bootstrapData.application.updateRequired ||
                    compareSemver(appVersionName, platformAppConfig.minVersion) < 0 ||
                    (platformAppConfig.forceUpdate && compareSemver(appVersionName, platformAppConfig.latestVersion) < 0)
                // An update is required when the server flags it, when the app is below
                // minVersion, or when forceUpdate is set and the app is below latestVersion.
                // Example: app "4.0.0" against minVersion "4.1" compares [4,0,0] with [4,1,0],
                // differs at the second part with 0 < 1, and closes the gate with HTTP 426. The
                // message names latestVersion when forceUpdate is set and minVersion otherwise,
                // whichever condition actually fired.
                if (updateRequired) {
                    StreamProviderEngine.resetRemoteProviderOverrides()
                    transitionToGateFailure(
                        state = BackendConnectionState.UPDATE_REQUIRED,
                        httpStatus = 426,
                        errorCode = "UPDATE_REQUIRED",
                        errorMessage = "Version ${if (platformAppConfig.forceUpdate) platformAppConfig.latestVersion else platformAppConfig.minVersion} or newer is required to connect to CyriNix.",
                        attemptCount = attemptCount
                    )
                    return@launch
                }

                // 3. Apply the bootstrap configuration
                applyBootstrapConfiguration(bootstrapData)

                // 4. Require at least one compatible provider
                if (!StreamProviderEngine.isServerConfigured) {
                    // applyBootstrapConfiguration has just installed the providers. If the engine
                    // still reports nothing configured, the gate closes with
                    // NO_COMPATIBLE_PROVIDERS even though the HTTP exchange itself returned 200.
                    transitionToGateFailure(
                        state = BackendConnectionState.INVALID_OR_INCOMPATIBLE_RESPONSE,
                        httpStatus = 200,
                        errorCode = "NO_COMPATIBLE_PROVIDERS",
                        errorMessage = "Backend did not return any compatible enabled streaming providers.",
                        attemptCount = attemptCount
                    )
                    return@launch
                }

                // 5. Validate Auth Session
                val token = repository.cloudAuthToken.value
                // Profile validation runs only for a non-blank stored token; signed-out users go
                // straight to the ready state.
                if (!token.isNullOrBlank()) {
                    val profileResult = platformApiClient.fetchProfileResult(token)
                    if (profileResult is PlatformApiResult.Failure) {
                        // An UNAUTHORIZED profile answer drops the local session and device list,
                        // closes any player, and closes the gate as AUTHENTICATION_EXPIRED,
                        // filling in 401 and a default code when the failure carries none. Other
                        // profile failures close the gate with their mapped state but keep the
                        // stored session for the next attempt.
                        if (profileResult.category == PlatformFailureCategory.UNAUTHORIZED) {
                            repository.clearCloudSession()
                            _registeredDevices.value = emptyList()
                            closeCinemaPlayer()
                            transitionToGateFailure(
                                state = BackendConnectionState.AUTHENTICATION_EXPIRED,
                                httpStatus = profileResult.httpStatus ?: 401,
                                errorCode = profileResult.errorCode ?: "AUTHENTICATION_EXPIRED",
                                errorMessage = profileResult.message,
                                attemptCount = attemptCount
                            )
                            return@launch
                        } else {
                            transitionToGateFailure(
                                state = mapFailureToState(profileResult.category),
                                httpStatus = profileResult.httpStatus,
                                errorCode = profileResult.errorCode,
                                errorMessage = profileResult.message,
                                attemptCount = attemptCount
                            )
                            return@launch
                        }
                    }
                    val profile = (profileResult as PlatformApiResult.Success).data
                    // A valid profile rewrites the stored session fields under the same token, so
                    // name, role, avatar and verification reflect the server.
                    repository.saveCloudSession(
                        token = token,
                        name = profile.name,
                        email = profile.email,
                        role = profile.role,
                        avatarUrl = profile.image,
                        emailVerified = profile.emailVerified,
                        createdAt = profile.createdAt
                    )
                }

                // 6. Success state sequence
                lastAttemptCount = 0
                // Resetting the counter makes the next attempt number 1, which starts without
                // delay, and the playback-disconnect flag clears. The state must become ready
                // before the loads below, because each of them returns early unless isBackendReady
                // is true.
                _runtimeDisconnectedDuringPlayback.value = false
                _connectionState.value = BackendConnectionState.CONNECTED_AND_READY

                // Trigger initial data loads while no home feed has been loaded yet
                if (autoLoadInitialCatalogs && _homeFeed.value == null) {
                    // These loads only run while no home feed is loaded, so later revalidations
                    // and retries do not reload the catalogs. Each call forces a fresh first page.
                    loadHomeFeed(forceRefresh = true)
                    loadCatalog(CyriNixTab.MOVIES, reset = true)
                    loadCatalog(CyriNixTab.TV_SHOWS, reset = true)
                    loadCatalog(CyriNixTab.ANIME, reset = true)
                    emitTelemetryEvent("app_open", "application")
                }

                // For signed-in users every successful gate pass, foreground revalidations
                // included, registers this device, runs a full cloud sync and refreshes the
                // session list; these are not limited to the first load.
                if (!repository.cloudAuthToken.value.isNullOrBlank()) {
                    registerCurrentDevice()
                    synchronizeWithCloud()
                    refreshActiveSessions()
                }
            } finally {
                // Runs on success, on every early return and on cancellation, so the retry
                // indicator cannot stay stuck on.
                _isRetryingConnection.value = false
            }
        }
    }

    /**
     * Each failure category maps to one gate state: timeouts to CONNECTION_TIMED_OUT, unauthorized
     * to AUTHENTICATION_EXPIRED, network and server errors to SERVER_UNAVAILABLE, and
     * configuration or invalid responses to INVALID_OR_INCOMPATIBLE_RESPONSE. The when has no else
     * branch, so a new category will not compile until it is mapped here.
     */
    private fun mapFailureToState(category: PlatformFailureCategory): BackendConnectionState =
        when (category) {
            PlatformFailureCategory.TIMEOUT ->
                BackendConnectionState.CONNECTION_TIMED_OUT

            PlatformFailureCategory.UNAUTHORIZED ->
                BackendConnectionState.AUTHENTICATION_EXPIRED

            PlatformFailureCategory.NETWORK_UNAVAILABLE,
            PlatformFailureCategory.SERVER_ERROR,
            -> BackendConnectionState.SERVER_UNAVAILABLE

            PlatformFailureCategory.CONFIGURATION_ERROR,
            PlatformFailureCategory.INVALID_RESPONSE,
            -> BackendConnectionState.INVALID_OR_INCOMPATIBLE_RESPONSE
        }

    /**
     * Central exit for every gate failure, from the gate steps and from runtime failures alike. It
     * records the failure in diagnostics, using the client's raw base URL rather than the
     * normalized one, then decides what happens to active playback and sets the state last. When
     * no attempt number is given it uses the shared counter.
     */
    private fun transitionToGateFailure(
        state: BackendConnectionState,
        httpStatus: Int?,
        errorCode: String?,
        errorMessage: String?,
        attemptCount: Int = lastAttemptCount,
    ) {
        val now = Clock.System.now().toEpochMilliseconds()
        _diagnostics.value = _diagnostics.value.copy(
            configuredHost = platformApiClient.urlValidation.host,
            configuredUrl = platformApiClient.baseUrl,
            httpStatusCode = httpStatus,
            errorCode = errorCode,
            errorMessage = errorMessage,
            lastCheckedEpochMs = now,
            attemptCount = attemptCount,
        )
        val playbackActive = activePlaybackRequest.value != null
        // Expired authentication closes the player and clears the disconnect flag. Any other
        // failure during playback leaves the player open and raises the flag. Without active
        // playback the flag is untouched.
        if (state == BackendConnectionState.AUTHENTICATION_EXPIRED && playbackActive) {
            closeCinemaPlayer()
            _runtimeDisconnectedDuringPlayback.value = false
        } else if (playbackActive) {
            _runtimeDisconnectedDuringPlayback.value = true
        }
        // The state is written after diagnostics, so observers reacting to the new state already
        // see the matching error details.
        _connectionState.value = state
    }

    /**
     * Handles failures outside the gate sequence: health probes, device registration, device
     * lists, sign-in and sync. With the gate disabled it does nothing, and those failures then
     * show only their local error messages.
     */
    private fun handleRuntimeBackendFailure(failure: PlatformApiResult.Failure) {
        if (!enforceBackendGate) return
        // An expired token also drops the stored session and its device list.
        if (failure.category == PlatformFailureCategory.UNAUTHORIZED) {
            repository.clearCloudSession()
            _registeredDevices.value = emptyList()
        }
        transitionToGateFailure(
            mapFailureToState(failure.category),
            failure.httpStatus,
            failure.errorCode,
            failure.message,
        )
    }

    /**
     * A content error alone does not close the gate; only a failed readiness check does. A single
     * failing endpoint therefore keeps the app usable, while an unreachable server sends it back
     * to the gate.
     */
    private fun probeRuntimeBackendHealth() {
        if (!enforceBackendGate) return
        viewModelScope.launch {
            when (val result = platformApiClient.checkServerReadinessResult()) {
                is PlatformApiResult.Failure -> handleRuntimeBackendFailure(result)
                is PlatformApiResult.Success -> Unit
            }
        }
    }

    /**
     * Has no isBackendReady guard, so it works while the gate is closed. On success it stores only
     * the token, name and email, then reruns the gate as a manual retry, whose profile step stores
     * the full profile.
     */
    fun signInFromExpiredGate(email: String, password: String) {
        if (email.isBlank() || password.isBlank()) {
            _cloudSyncError.value = "Enter your email address and password to continue."
            return
        }
        viewModelScope.launch {
            _isCloudSyncBusy.value = true
            _cloudSyncError.value = null
            _cloudSyncStatusMessage.value = null
            try {
                // The email is trimmed and the password is sent unchanged. A failure only sets the
                // error message and leaves the gate state as it was.
                when (val signInResult = platformApiClient.signInResult(email.trim(), password)) {
                    is PlatformApiResult.Failure ->
                        _cloudSyncError.value = signInResult.message

                    is PlatformApiResult.Success -> {
                        val session = signInResult.data
                        repository.saveCloudSession(
                            token = session.bearerToken,
                            name = session.profile.name,
                            email = session.profile.email,
                        )
                        _cloudSyncStatusMessage.value = "Signed in as ${session.profile.email}."
                        connectAndInitializeBackend(true)
                    }
                }
            } finally {
                _isCloudSyncBusy.value = false
            }
        }
    }

    /**
     * The token is cleared first, so the manual retry below fetches bootstrap without a bearer
     * token and skips profile validation. A server that is otherwise healthy then reopens the gate
     * signed out.
     */
    fun clearExpiredSessionAndReconnect() {
        repository.clearCloudSession()
        _registeredDevices.value = emptyList()
        _cloudSyncError.value = null
        _cloudSyncStatusMessage.value = "Expired session cleared. Re-verifying CyriNix backend…"
        connectAndInitializeBackend(true)
    }

    /**
     * Haptic feedback and the repository write happen only when the tab actually changes;
     * reselecting the current tab does nothing.
     */
    fun selectTab(tab: CyriNixTab) {
        if (!isBackendReady()) return
        if (selectedTab.value != tab) {
            systemIntegrations.selectionChanged()
            repository.selectTab(tab)
        }
    }

    /**
     * The filter is updated even before any feed exists; the hero prefetch needs the feed and is
     * skipped until one has loaded.
     */
    fun selectHomeCategoryFilter(filter: HomeFeedFilter) {
        if (!isBackendReady()) return
        systemIntegrations.selectionChanged()
        _homeCategoryFilter.value = filter
        val feed = _homeFeed.value ?: return
        prefetchHeroLogos(homeHeroItems(feed, filter))
    }

    /** The hero titles that Home shows for a category filter. */
    fun homeHeroItems(feed: HomeCatalogBundle, filter: HomeFeedFilter): List<MediaItem> = when (filter) {
        // Example: ALL with an empty heroSpotlight and 12 topTenToday items gives the first 8 of
        // topTenToday. The other filters take up to 5 items from their own row, or fewer if the
        // row is shorter. loadHomeFeed picks its featured items with the same ALL rule.
        HomeFeedFilter.ALL -> (feed.heroSpotlight.takeIf { it.isNotEmpty() } ?: feed.topTenToday).take(8)
        HomeFeedFilter.MOVIES -> feed.popularMovies.take(5)
        HomeFeedFilter.TV -> feed.trendingTV.take(5)
        HomeFeedFilter.ANIME -> feed.animeSimulcasts.take(5)
        HomeFeedFilter.CRITICS -> feed.awardWinners.take(5)
    }

    /**
     * forceRefresh is passed straight to the network service, and the gate sets it on first load.
     * The loading flag clears as soon as the bundle arrives, before hero extras finish, so Home
     * renders without waiting for logos and trailers.
     */
    fun loadHomeFeed(forceRefresh: Boolean = false) {
        if (!isBackendReady()) return
        viewModelScope.launch {
            _isHomeLoading.value = true
            _homeError.value = null
            try {
                val bundle = networkService.fetchHomeBundle(forceRefresh)
                _homeFeed.value = bundle
                _isHomeLoading.value = false

                // One child coroutine per featured item.
                val featuredItems = (bundle.heroSpotlight.takeIf { it.isNotEmpty() } ?: bundle.topTenToday)
                    .take(8)
                // Each featured item gets a child coroutine of this launch, so items load in
                // parallel, and within one item the logo is fetched before the trailer.
                featuredItems.forEach { item ->
                    launch { loadHeroExtras(item) }
                }
            } catch (e: Throwable) {
                // Any throwable ends the load with a message and then a readiness probe, which
                // closes the gate only if the server itself is unreachable.
                _isHomeLoading.value = false
                _homeError.value = e.message ?: "Unable to load live catalog metadata."
                probeRuntimeBackendHealth()
            }
        }
    }

    /**
     * Writes the new filter values first and then reloads page 1 of that tab. genreId is ignored
     * for Anime, which uses the movie filter instead, and any tab other than the three catalog
     * tabs changes nothing.
     */
    fun updateCatalogFilter(
        tab: CyriNixTab,
        genreId: String?,
        sortOrder: CatalogSortOption,
        animeMovies: Boolean? = _animeIsMovieFilter.value,
    ) {
        if (!isBackendReady()) return
        systemIntegrations.selectionChanged()
        when (tab) {
            CyriNixTab.MOVIES -> {
                _moviesGenreId.value = genreId
                _moviesSortOrder.value = sortOrder
                loadCatalog(CyriNixTab.MOVIES, reset = true)
            }

            CyriNixTab.TV_SHOWS -> {
                _seriesGenreId.value = genreId
                _seriesSortOrder.value = sortOrder
                loadCatalog(CyriNixTab.TV_SHOWS, reset = true)
            }

            CyriNixTab.ANIME -> {
                _animeIsMovieFilter.value = animeMovies
                _animeSortOrder.value = sortOrder
                loadCatalog(CyriNixTab.ANIME, reset = true)
            }

            else -> {}
        }
    }

    /**
     * Launches the load and returns at once; overlap protection lives in loadCatalogData's per-tab
     * loading flags.
     */
    fun loadCatalog(tab: CyriNixTab, reset: Boolean = false) {
        if (!isBackendReady()) return
        viewModelScope.launch {
            loadCatalogData(tab, reset)
        }
    }

    /** Loads page one (on reset) or the next page of the Movies / TV Shows / Anime catalog;
     *  other tabs are ignored. */
    private suspend fun loadCatalogData(tab: CyriNixTab, reset: Boolean) {
        when (tab) {
            // Each tab's loading flag acts as a guard: a second call while a page loads returns
            // without fetching, and that includes a reset. Example: with page 3 loaded, a
            // non-reset call requests page 4, appends its items, drops any whose id already
            // appeared while keeping the earlier copy, and moves the page to 4 only on success.
            CyriNixTab.MOVIES -> {
                if (_isMoviesLoading.value) return
                _isMoviesLoading.value = true
                _moviesError.value = null
                val nextPage = if (reset) 1 else _moviesPage.value + 1
                try {
                    val items = networkService.fetchMoviesCatalog(
                        genreId = _moviesGenreId.value,
                        sortBy = _moviesSortOrder.value.tmdbSortBy,
                        page = nextPage,
                        reset = reset
                    )
                    // On reset the list is replaced and the page restarts at 1, and the first four
                    // items get their logos and trailers prefetched for the tab's hero.
                    _moviesCatalog.value = if (reset) items else (_moviesCatalog.value + items).distinctBy { it.id }
                    _moviesPage.value = nextPage
                    if (reset) prefetchHeroLogos(items.take(4))
                } catch (err: Throwable) {
                    _moviesError.value = err.message ?: "Unable to load Movies catalog."
                    probeRuntimeBackendHealth()
                } finally {
                    // Releasing the guard in finally covers success, failure and cancellation;
                    // otherwise the tab could never load again.
                    _isMoviesLoading.value = false
                }
            }
            // Same rules as Movies, using the series genre and sort and its own page, list, error
            // and loading flag.
            CyriNixTab.TV_SHOWS -> {
                if (_isSeriesLoading.value) return
                _isSeriesLoading.value = true
                _seriesError.value = null
                val nextPage = if (reset) 1 else _seriesPage.value + 1
                try {
                    val items = networkService.fetchTVCatalog(
                        genreId = _seriesGenreId.value,
                        sortBy = _seriesSortOrder.value.tmdbSortBy,
                        page = nextPage,
                        reset = reset
                    )
                    _seriesCatalog.value = if (reset) items else (_seriesCatalog.value + items).distinctBy { it.id }
                    _seriesPage.value = nextPage
                    if (reset) prefetchHeroLogos(items.take(4))
                } catch (err: Throwable) {
                    _seriesError.value = err.message ?: "Unable to load Series catalog."
                    probeRuntimeBackendHealth()
                } finally {
                    _isSeriesLoading.value = false
                }
            }
            // Same rules as Movies, except the anime movie filter replaces the genre.
            CyriNixTab.ANIME -> {
                if (_isAnimeLoading.value) return
                _isAnimeLoading.value = true
                _animeError.value = null
                val nextPage = if (reset) 1 else _animePage.value + 1
                try {
                    val items = networkService.fetchAnimeCatalog(
                        isMovieFilter = _animeIsMovieFilter.value,
                        sortBy = _animeSortOrder.value.tmdbSortBy,
                        page = nextPage,
                        reset = reset
                    )
                    _animeCatalog.value = if (reset) items else (_animeCatalog.value + items).distinctBy { it.id }
                    _animePage.value = nextPage
                    if (reset) prefetchHeroLogos(items.take(4))
                } catch (err: Throwable) {
                    _animeError.value = err.message ?: "Unable to load Anime catalog."
                    probeRuntimeBackendHealth()
                } finally {
                    _isAnimeLoading.value = false
                }
            }
            else -> Unit
        }
    }

    /** Fetches the hero's logo and then its trailer key, caching each one that is found. */
    private suspend fun loadHeroExtras(hero: MediaItem) {
        // No existence check here, so every loadHomeFeed refetches both extras for each featured
        // item; a null result leaves the maps unchanged.
        val logo = networkService.fetchLogoURL(hero)
        if (logo != null) _heroLogos.value = _heroLogos.value + (hero.id to logo)
        val trailerKey = networkService.fetchPrimaryTrailerKey(hero)
        if (trailerKey != null) _heroTrailers.value = _heroTrailers.value + (hero.id to trailerKey)
    }

    /**
     * Unlike loadHeroExtras, the logo and the trailer are fetched in separate coroutines, and only
     * for ids not yet in each map. Two calls for the same id before either answer arrives both
     * fetch, and the later write wins.
     */
    private fun prefetchHeroLogos(items: List<MediaItem>) {
        items.forEach { item ->
            if (!_heroLogos.value.containsKey(item.id)) {
                viewModelScope.launch {
                    val logo = networkService.fetchLogoURL(item)
                    if (logo != null) {
                        // Each write reads the current map and adds one entry with no suspension
                        // in between. On viewModelScope's main-thread dispatcher, parallel
                        // prefetches therefore do not drop each other's entries.
                        _heroLogos.value = _heroLogos.value + (item.id to logo)
                    }
                }
            }
            if (!_heroTrailers.value.containsKey(item.id)) {
                viewModelScope.launch {
                    val key = networkService.fetchPrimaryTrailerKey(item)
                    if (key != null) {
                        _heroTrailers.value = _heroTrailers.value + (item.id to key)
                    }
                }
            }
        }
    }

    /**
     * Every keystroke cancels the pending search. An empty or whitespace-only query clears results
     * and the spinner straight away; this is needed because a search cancelled during its delay
     * never reaches its finally block.
     */
    fun updateSearchQuery(query: String) {
        if (!isBackendReady()) return
        _searchQuery.value = query
        searchJob?.cancel()
        val cleaned = query.trim()
        _searchError.value = null
        if (cleaned.isEmpty()) {
            _searchResults.value = emptyList()
            _isSearching.value = false
            return
        }
        // Example: typing "dun" and then "dune" within 280 ms cancels the first job during its
        // delay, so only "dune" is sent. A query is saved to history only when it returns results,
        // but the search telemetry event is sent either way.
        searchJob = viewModelScope.launch {
            _isSearching.value = true
            // Debounce keystrokes before querying the catalog.
            delay(280)
            try {
                val results = networkService.searchCatalog(cleaned, repository.isAdultVerified.value)
                _searchResults.value = results
                if (results.isNotEmpty()) {
                    repository.recordSearchQuery(cleaned)
                }
                emitTelemetryEvent(
                    eventType = "search_performed",
                    category = "discovery",
                    mediaTitle = cleaned,
                )
            } catch (error: CancellationException) {
                // Cancelled by a newer query, which owns the results and the error now.
                throw error
            } catch (error: Throwable) {
                // A real failure empties the results and shows the message, then probes server
                // health to decide whether the gate should close.
                _searchResults.value = emptyList()
                _searchError.value = error.message ?: "Search request failed."
                probeRuntimeBackendHealth()
            } finally {
                _isSearching.value = false
            }
        }
    }

    /**
     * The repository records the opened item first, then all per-title detail state is reset, so
     * the sheet never shows the previous title's bundle, episodes, season or anime ids while
     * loading. Telemetry fires at open, before the details arrive.
     */
    fun openMediaDetails(item: MediaItem) {
        if (!isBackendReady()) return
        systemIntegrations.impactLight()
        systemIntegrations.indexMediaItem(item)
        repository.openDetails(item)
        _selectedDetailBundle.value = null
        _seasonEpisodes.value = emptyList()
        _resolvedAnimeIds.value = Pair(null, null)
        _selectedSeasonNumber.value = 1
        _detailError.value = null
        _isDetailLoading.value = true
        prefetchHeroLogos(listOf(item))
        emitTelemetryEvent(
            eventType = "title_detail_view",
            category = "discovery",
            mediaId = item.id,
            mediaType = item.resolvedContentType.rawValue,
            mediaTitle = item.displayTitle,
        )

        viewModelScope.launch {
            try {
                val bundle = networkService.fetchDetails(item)
                _selectedDetailBundle.value = bundle
                _seasonEpisodes.value = bundle.episodes
                // Season 1 is used when the bundle has no details or no valid seasons; otherwise
                // the first entry of validSeasons is selected.
                _selectedSeasonNumber.value = bundle.details?.validSeasons?.firstOrNull()?.seasonNumber ?: 1

                // Anime ids are resolved after the bundle is shown. A failure here falls into the
                // same catch and sets a detail error even though the bundle already loaded.
                if (item.resolvedContentType == MediaContentType.ANIME) {
                    _resolvedAnimeIds.value = networkService.resolveAnimeExternalIds(item.displayTitle)
                }
            } catch (error: Throwable) {
                _detailError.value = error.message ?: "Unable to load media details."
                probeRuntimeBackendHealth()
            } finally {
                _isDetailLoading.value = false
            }
        }
    }

    /**
     * Needs an open detail item. The season number is set before the fetch, so a failure leaves
     * that season selected with an empty list and an error naming it, such as "Unable to load
     * episodes for Season 3.", when the exception carries no message.
     */
    fun selectSeason(seasonNumber: Int) {
        if (!isBackendReady()) return
        val item = selectedMediaItem.value ?: return
        systemIntegrations.selectionChanged()
        _selectedSeasonNumber.value = seasonNumber
        _detailError.value = null
        viewModelScope.launch {
            try {
                _seasonEpisodes.value = networkService.fetchSeasonEpisodes(item.id, seasonNumber)
            } catch (error: Throwable) {
                _seasonEpisodes.value = emptyList()
                _detailError.value = error.message ?: "Unable to load episodes for Season $seasonNumber."
                probeRuntimeBackendHealth()
            }
        }
    }

    /**
     * Clears only the bundle and the error. Episodes, season and anime ids remain until the next
     * openMediaDetails resets them.
     */
    fun closeMediaDetails() {
        repository.closeDetails()
        _selectedDetailBundle.value = null
        _detailError.value = null
    }

    /**
     * With the gate on, a content type that has no servers triggers a manual reconnect instead of
     * playback, which refetches provider configuration. Playback must then be launched again once
     * the gate is ready.
     */
    fun launchCinemaPlayer(item: MediaItem, seasonNumber: Int, episodeNumber: Int) {
        if (!isBackendReady()) return
        if (enforceBackendGate && StreamProviderEngine.servers(item.resolvedContentType).isEmpty()) {
            connectAndInitializeBackend(true)
            return
        }
        systemIntegrations.impactMedium()
        systemIntegrations.indexMediaItem(item)
        // Playback starts with the stored preferred audio mode, and the telemetry event names the
        // stored preferred server.
        repository.startPlayback(item, seasonNumber, episodeNumber, repository.preferredAudioMode.value)
        emitTelemetryEvent(
            eventType = "playback_start",
            category = "streaming",
            mediaId = item.id,
            mediaType = item.resolvedContentType.rawValue,
            mediaTitle = item.displayTitle,
            providerKey = repository.preferredServerName.value,
        )
        // When this title's detail bundle is not loaded, for example when resuming from Continue
        // Watching without opening details, it is fetched in the background so that episode,
        // season, trailer and anime-id state match the title being played. Any failure there is
        // swallowed by runCatching.
        if (autoLoadInitialCatalogs && (_selectedDetailBundle.value == null || selectedMediaItem.value?.id != item.id)) {
            viewModelScope.launch {
                runCatching {
                    val detailBundle = networkService.fetchDetails(item)
                    _selectedDetailBundle.value = detailBundle
                    // Episode choice example: season 1 uses the bundle's own episodes; season 3
                    // with an empty list fetches season 3; season 3 with a non-empty list keeps
                    // the list already loaded.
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
                        _resolvedAnimeIds.value = networkService.resolveAnimeExternalIds(item.displayTitle)
                    }
                }
            }
            return
        }
        // With this title's bundle already present, only a change of season causes a fetch, done
        // through selectSeason.
        if (_selectedSeasonNumber.value != seasonNumber) {
            selectSeason(seasonNumber)
        }
    }

    /**
     * No readiness guard and no error state: a failed fetch simply yields an empty episode list.
     * The media id is passed in, so this works without an open detail item.
     */
    fun selectSeasonForPlayer(mediaId: Int, seasonNumber: Int) {
        systemIntegrations.selectionChanged()
        _selectedSeasonNumber.value = seasonNumber
        viewModelScope.launch {
            _seasonEpisodes.value = runCatching { networkService.fetchSeasonEpisodes(mediaId, seasonNumber) }.getOrDefault(emptyList())
        }
    }

    /**
     * The disconnect flag is cleared only while the gate is not ready; a successful gate pass
     * clears it on its own.
     */
    fun closeCinemaPlayer() {
        systemIntegrations.endPlaybackActivity()
        repository.closePlayback()
        if (!isBackendReady()) {
            _runtimeDisconnectedDuringPlayback.value = false
        }
    }

    /**
     * The repository's returned flag tells whether the item is now in the list, which selects the
     * haptic and the add or remove event. A signed-in user also triggers a full cloud sync
     * straight away.
     */
    fun toggleWatchlist(item: MediaItem) {
        if (!isBackendReady()) return
        val nowAdded = repository.toggleWatchlist(item)
        if (nowAdded) systemIntegrations.notificationSuccess() else systemIntegrations.impactLight()
        emitTelemetryEvent(
            eventType = if (nowAdded) "watchlist_add" else "watchlist_remove",
            category = "discovery",
            mediaId = item.id,
            mediaType = item.resolvedContentType.rawValue,
            mediaTitle = item.displayTitle,
        )
        if (!repository.cloudAuthToken.value.isNullOrBlank()) synchronizeWithCloud()
    }

    /**
     * Has no readiness guard, so a reminder can be scheduled while the gate is closed.
     */
    fun scheduleWatchReminder(item: MediaItem) {
        systemIntegrations.notificationSuccess()
        systemIntegrations.scheduleWatchReminder(item, 5L)
    }

    fun shareMedia(item: MediaItem) {
        systemIntegrations.impactLight()
        systemIntegrations.shareMediaItem(item)
    }

    /**
     * Opening is blocked while the gate is not ready, but closing is always allowed, so a sheet
     * can still be dismissed after the gate closes.
     */
    fun setShowWatchlistSheet(visible: Boolean) {
        if (visible && !isBackendReady()) return
        systemIntegrations.selectionChanged()
        repository.setWatchlistSheetVisible(visible)
    }

    /**
     * Same open-only guard as the watchlist sheet. Opening it while signed in also refreshes the
     * device and session lists shown in settings.
     */
    fun setShowSettingsSheet(visible: Boolean) {
        if (visible && !isBackendReady()) return
        systemIntegrations.selectionChanged()
        _showSettingsSheet.value = visible
        if (visible && !repository.cloudAuthToken.value.isNullOrBlank()) {
            refreshRegisteredDevices()
            refreshActiveSessions()
        }
    }

    /**
     * The mode is saved locally first, so the pushed payload already carries it. The push emits a
     * settings_change event and is skipped when signed out.
     */
    fun setAudioMode(mode: AudioMode) {
        systemIntegrations.selectionChanged()
        repository.setPreferredAudio(mode)
        syncPreferencesToBackend()
    }

    /**
     * Has no readiness guard, so progress is saved locally even while the gate is closed. Minutes
     * are truncated for the activity: 1,799 s elapsed gives 29, and a 30 s duration gives 0,
     * raised to 1.
     */
    fun recordPlaybackProgress(
        item: MediaItem,
        season: Int,
        episode: Int,
        serverName: String,
        elapsedSeconds: Double,
        durationSeconds: Double,
    ) {
        repository.recordProgress(item, season, episode, elapsedSeconds, durationSeconds)
        systemIntegrations.updatePlaybackActivity(
            elapsedMinutes = (elapsedSeconds / 60.0).toInt(),
            durationMinutes = (durationSeconds / 60.0).toInt().coerceAtLeast(1),
            isPlaying = true,
            serverName = serverName,
        )
        // Report completion only once per episode in this session
        if (durationSeconds > 0 && (elapsedSeconds / durationSeconds) >= 0.9) {
            // Example: 2,700 of 3,000 s is exactly 0.9 and counts. Item 42, season 1, episode 1
            // gives "<content type raw value>:42:s1:e1", the same key format cloud sync uses. The
            // positive-duration check avoids dividing by zero. Set insertion fails for a key
            // already present, so seeking back and forth past 90% reports once per instance.
            val completionKey = "${item.resolvedContentType.rawValue}:${item.id}:s$season:e$episode"
            if (completedPlaybackKeysInSession.add(completionKey)) {
                emitTelemetryEvent(
                    eventType = "playback_completed",
                    category = "streaming",
                    mediaId = item.id,
                    mediaType = item.resolvedContentType.rawValue,
                    mediaTitle = item.displayTitle,
                    providerKey = serverName,
                    positionSeconds = elapsedSeconds.toInt(),
                    durationSeconds = durationSeconds.toInt(),
                )
            }
        }
    }

    /**
     * The resume event is sent before launching, so it goes out even when launchCinemaPlayer then
     * starts a reconnect instead of playing.
     */
    fun resumeContinueWatching(entry: ContinueWatchingEntry) {
        if (!isBackendReady()) return
        emitTelemetryEvent(
            eventType = "continue_watching_resumed",
            category = "streaming",
            mediaId = entry.media.id,
            mediaType = entry.media.resolvedContentType.rawValue,
            mediaTitle = entry.media.displayTitle,
            positionSeconds = entry.elapsedSeconds.toInt(),
            durationSeconds = entry.durationSeconds.toInt(),
        )
        launchCinemaPlayer(entry.media, entry.season, entry.episode)
    }

    /**
     * Removes locally first; signed-in users then push the change, which the repository's
     * tombstones carry to the server.
     */
    fun removeContinueWatching(mediaId: Int) {
        if (!isBackendReady()) return
        systemIntegrations.impactLight()
        repository.removeContinueWatching(mediaId)
        if (!repository.cloudAuthToken.value.isNullOrBlank()) synchronizeWithCloud()
    }

    /**
     * Drops announcements that are dismissed by the server flag or listed as dismissed locally,
     * and merges local read marks in, so local choices survive each new bootstrap. Unviewed ones
     * are reported as viewed once per id per instance. Provider entries become engine overrides,
     * applied together with the configuration version, and the caller then checks the engine for
     * at least one server.
     */
    private fun applyBootstrapConfiguration(bootstrap: PlatformBootstrapResponse) {
        val dismissedIds = repository.dismissedAnnouncementIds.value
        val readIds = repository.readAnnouncementIds.value

        val filteredAnnouncements = bootstrap.announcements
            .filterNot { it.isDismissed || it.id in dismissedIds }
            .map { announcement ->
                announcement.copy(isRead = announcement.isRead || announcement.id in readIds)
            }
        _platformAnnouncements.value = filteredAnnouncements
        _latestReleaseNotes.value = bootstrap.application.releaseNotes.ifBlank { null }

        if (autoLoadInitialCatalogs) {
            val sessionToken = repository.cloudAuthToken.value
            val deviceId = repository.getOrCreateDeviceId(platformName)
            filteredAnnouncements.forEach { announcement ->
                if (!announcement.isViewed && viewedAnnouncementIdsInSession.add(announcement.id)) {
                    // The token and device id are read once before the loop, so every view report
                    // in this pass uses the same values.
                    viewModelScope.launch {
                        platformApiClient.recordAnnouncementInteraction(
                            bearerToken = sessionToken,
                            announcementId = announcement.id,
                            action = "view",
                            platform = platformName,
                            appVersion = appVersionName,
                            deviceId = deviceId
                        )
                    }
                }
            }
        }

        val remoteOverrides = bootstrap.providers.resolvedItems.map { item ->
            StreamProviderEngine.RemoteProviderOverride(
                providerKey = item.providerKey,
                sourceName = item.sourceName,
                category = item.category,
                displayAlias = item.displayAlias,
                priority = item.priority,
                qualityLabel = item.qualityLabel,
                badgeLabel = item.badgeLabel,
                isAdFree = item.isAdFree,
                isMultiAudio = item.isMultiAudio,
                supportsSub = item.supportsSub,
                supportsDub = item.supportsDub
            )
        }
        StreamProviderEngine.applyRemoteProviderOverrides(
            overrides = remoteOverrides,
            configVersion = bootstrap.providers.version
        )
    }

    /**
     * Marks the announcement read first, which may send a read report, then shows a copy flagged
     * read and viewed; the copy is independent of the list entry.
     */
    fun openAnnouncementDetails(announcement: PlatformAnnouncementItem) {
        systemIntegrations.impactLight()
        markAnnouncementRead(announcement.id)
        _selectedAnnouncement.value = announcement.copy(isRead = true, isViewed = true)
    }

    fun closeAnnouncementDetails() {
        _selectedAnnouncement.value = null
    }

    /**
     * Blank ids are ignored. The read mark is stored in the repository, and the list and open
     * detail are updated in place. The server report is sent only when auto-loading and the gate
     * is ready, so marks made while the gate is closed stay local.
     */
    fun markAnnouncementRead(announcementId: String) {
        if (announcementId.isBlank()) return
        repository.markAnnouncementRead(announcementId)
        _platformAnnouncements.value = _platformAnnouncements.value.map { announcement ->
            if (announcement.id == announcementId) {
                announcement.copy(isRead = true, isViewed = true)
            } else {
                announcement
            }
        }
        val selected = _selectedAnnouncement.value
        if (selected != null && selected.id == announcementId) {
            _selectedAnnouncement.value = selected.copy(isRead = true, isViewed = true)
        }
        if (autoLoadInitialCatalogs && isBackendReady()) {
            val sessionToken = repository.cloudAuthToken.value
            val deviceId = repository.getOrCreateDeviceId(platformName)
            viewModelScope.launch {
                platformApiClient.recordAnnouncementInteraction(
                    bearerToken = sessionToken,
                    announcementId = announcementId,
                    action = "read",
                    platform = platformName,
                    appVersion = appVersionName,
                    deviceId = deviceId
                )
            }
        }
    }

    /**
     * Blank ids are ignored. The id is stored as dismissed, so later bootstraps filter it out too;
     * it is removed from the list and the detail is closed if it was showing. The report follows
     * the same auto-load and readiness rule as read marks.
     */
    fun dismissAnnouncement(announcementId: String) {
        if (announcementId.isBlank()) return
        systemIntegrations.impactLight()
        repository.dismissAnnouncement(announcementId)
        _platformAnnouncements.value = _platformAnnouncements.value.filterNot { it.id == announcementId }
        if (_selectedAnnouncement.value?.id == announcementId) {
            _selectedAnnouncement.value = null
        }
        if (autoLoadInitialCatalogs && isBackendReady()) {
            val sessionToken = repository.cloudAuthToken.value
            val deviceId = repository.getOrCreateDeviceId(platformName)
            viewModelScope.launch {
                platformApiClient.recordAnnouncementInteraction(
                    bearerToken = sessionToken,
                    announcementId = announcementId,
                    action = "dismiss",
                    platform = platformName,
                    appVersion = appVersionName,
                    deviceId = deviceId
                )
            }
        }
    }

    /**
     * Reruns the whole gate as a manual retry. Backoff stays on, but after a successful pass the
     * counter is 0, so this attempt is number 1 and starts at once.
     */
    fun refreshPlatformBootstrap() {
        connectAndInitializeBackend(isManualRetry = true)
    }

    /**
     * Only an UNAUTHORIZED answer reaches the gate; any other failure just sets the cloud sync
     * error.
     */
    private fun registerCurrentDevice() {
        val sessionToken = repository.cloudAuthToken.value ?: return
        viewModelScope.launch {
            val deviceId = repository.getOrCreateDeviceId(platformName)
            // For example, a platformName of "android" gives "CyriNix Android".
            val displayName = "CyriNix ${platformName.replaceFirstChar { char ->
                char.uppercase()
            }}"
            val result = platformApiClient.registerDeviceResult(
                bearerToken = sessionToken,
                device = SyncDeviceMetadataPayload(
                    deviceId = deviceId,
                    deviceName = displayName,
                    platform = platformName,
                    appVersion = appVersionName
                )
            )
            when (result) {
                is PlatformApiResult.Success -> Unit
                is PlatformApiResult.Failure -> {
                    if (result.category == PlatformFailureCategory.UNAUTHORIZED) {
                        handleRuntimeBackendFailure(result)
                    } else {
                        _cloudSyncError.value = result.message
                    }
                }
            }
        }
    }

    /**
     * Has no readiness guard. On success it stores the full profile and starts four independent
     * launches: device registration, sync, device list and session list. synchronizeWithCloud
     * itself requires the gate to be ready, so the sync step is skipped while it is closed.
     */
    fun signInToCloudAccount(email: String, password: String) {
        if (email.isBlank() || password.isBlank()) {
            _cloudSyncError.value = "Enter your email address and password."
            return
        }
        viewModelScope.launch {
            _isCloudSyncBusy.value = true
            _cloudSyncError.value = null
            _cloudSyncStatusMessage.value = null
            try {
                when (val result = platformApiClient.signInResult(email.trim(), password)) {
                    is PlatformApiResult.Success -> {
                        repository.saveCloudSession(
                            result.data.bearerToken,
                            result.data.profile.name,
                            result.data.profile.email,
                            result.data.profile.role,
                            result.data.profile.image,
                            result.data.profile.emailVerified,
                            result.data.profile.createdAt
                        )
                        _cloudSyncStatusMessage.value = "Signed in as ${result.data.profile.email}. Syncing library…"
                        registerCurrentDevice()
                        synchronizeWithCloud()
                        refreshRegisteredDevices()
                        refreshActiveSessions()
                    }

                    is PlatformApiResult.Failure -> {
                        // UNAUTHORIZED is not in this list, so rejected credentials only show a
                        // message and never clear a stored session or close the gate.
                        _cloudSyncError.value = result.message
                        // Connectivity and server failures are also reported to the backend failure handler
                        if (result.category == PlatformFailureCategory.NETWORK_UNAVAILABLE ||
                            result.category == PlatformFailureCategory.TIMEOUT ||
                            result.category == PlatformFailureCategory.SERVER_ERROR
                        ) {
                            handleRuntimeBackendFailure(result)
                        }
                    }
                }
            } finally {
                _isCloudSyncBusy.value = false
            }
        }
    }

    /**
     * Checked locally before any request: a 7-character password is rejected at once. Name and
     * email are trimmed, the password is not, and failures only set the error without reaching the
     * gate.
     */
    fun registerCloudAccount(name: String, email: String, password: String) {
        if (name.isBlank() || email.isBlank() || password.length < 8) {
            _cloudSyncError.value = "Enter your display name, email, and a password of at least 8 characters."
            return
        }
        viewModelScope.launch {
            _isCloudSyncBusy.value = true
            _cloudSyncError.value = null
            _cloudSyncStatusMessage.value = null
            try {
                when (val result = platformApiClient.registerResult(name.trim(), email.trim(), password)) {
                    is PlatformApiResult.Success -> {
                        repository.saveCloudSession(
                            result.data.bearerToken,
                            result.data.profile.name,
                            result.data.profile.email,
                            result.data.profile.role,
                            result.data.profile.image,
                            result.data.profile.emailVerified,
                            result.data.profile.createdAt
                        )
                        _cloudSyncStatusMessage.value = "Account created. Synchronising your Watchlist & playback…"
                        registerCurrentDevice()
                        synchronizeWithCloud()
                        refreshRegisteredDevices()
                        refreshActiveSessions()
                    }

                    is PlatformApiResult.Failure -> {
                        _cloudSyncError.value = result.message
                    }
                }
            } finally {
                _isCloudSyncBusy.value = false
            }
        }
    }

    /**
     * A null result means no usable reply came back. The previous status message is not cleared
     * first, so it can remain visible next to the error.
     */
    fun requestCloudPasswordReset(email: String) {
        if (email.isBlank()) {
            _cloudSyncError.value = "Enter your email address to request a password reset."
            return
        }
        viewModelScope.launch {
            _isCloudSyncBusy.value = true
            _cloudSyncError.value = null
            try {
                val result = platformApiClient.requestPasswordReset(email.trim())
                if (result != null) {
                    _cloudSyncStatusMessage.value = result.message
                } else {
                    _cloudSyncError.value = "Unable to contact password reset service."
                }
            } finally {
                _isCloudSyncBusy.value = false
            }
        }
    }

    /**
     * The token is captured before clearing so the server sign-out can still authenticate. Local
     * state is cleared at once whatever the server answers, and that answer is ignored.
     */
    fun signOutCloudAccount() {
        val currentToken = repository.cloudAuthToken.value
        repository.clearCloudSession()
        _registeredDevices.value = emptyList()
        _activeSessions.value = emptyList()
        _cloudSyncError.value = null
        _cloudSyncStatusMessage.value = "Signed out from CyriNix Cloud Account."
        if (!currentToken.isNullOrBlank()) {
            viewModelScope.launch {
                platformApiClient.signOut(currentToken)
            }
        }
    }

    /**
     * The local session is cleared only when the server confirms deletion; a false result leaves
     * the user signed in with an error message.
     */
    fun deleteCloudAccountPermanently() {
        val token = repository.cloudAuthToken.value ?: return
        viewModelScope.launch {
            _isCloudSyncBusy.value = true
            _cloudSyncError.value = null
            try {
                val success = platformApiClient.deleteAccount(token)
                if (success) {
                    repository.clearCloudSession()
                    _registeredDevices.value = emptyList()
                    _activeSessions.value = emptyList()
                    _cloudSyncStatusMessage.value = "Cloud account and synced server data deleted."
                } else {
                    _cloudSyncError.value = "Unable to delete cloud account right now."
                }
            } finally {
                _isCloudSyncBusy.value = false
            }
        }
    }

    /**
     * Blank or whitespace-only fields become null before the request. On success the stored
     * session is rewritten from the profile the server returns, under the existing token.
     */
    fun updateCloudProfile(name: String?, image: String?, email: String?) {
        val token = repository.cloudAuthToken.value ?: return
        viewModelScope.launch {
            _isCloudSyncBusy.value = true
            _cloudSyncError.value = null
            try {
                val cleanedName = name?.trim()?.takeIf { it.isNotBlank() }
                val cleanedImage = image?.trim()?.takeIf { it.isNotBlank() }
                val cleanedEmail = email?.trim()?.takeIf { it.isNotBlank() }
                
                when (val result = platformApiClient.updateProfileResult(token, cleanedName, cleanedImage, cleanedEmail)) {
                    is PlatformApiResult.Failure -> _cloudSyncError.value = result.message
                    is PlatformApiResult.Success -> {
                        repository.saveCloudSession(
                            token,
                            result.data.name,
                            result.data.email,
                            result.data.role,
                            result.data.image,
                            result.data.emailVerified,
                            result.data.createdAt
                        )
                        _cloudSyncStatusMessage.value = "Account profile updated."
                    }
                }
            } finally {
                _isCloudSyncBusy.value = false
            }
        }
    }

    /**
     * Returns silently when signed out, before input validation, so no error is shown in that
     * case. Other sessions are revoked by default, and the session list is refreshed after a
     * success.
     */
    fun changeCloudPassword(currentPassword: String, newPassword: String, revokeOthers: Boolean = true) {
        val token = repository.cloudAuthToken.value ?: return
        if (currentPassword.isBlank() || newPassword.length < 8) {
            _cloudSyncError.value = "Enter your current password and a new password of at least 8 characters."
            return
        }
        viewModelScope.launch {
            _isCloudSyncBusy.value = true
            _cloudSyncError.value = null
            try {
                when (val result = platformApiClient.changePasswordResult(token, currentPassword, newPassword, revokeOthers)) {
                    is PlatformApiResult.Failure -> _cloudSyncError.value = result.message
                    is PlatformApiResult.Success -> {
                        _cloudSyncStatusMessage.value = result.data.message
                        refreshActiveSessions()
                    }
                }
            } finally {
                _isCloudSyncBusy.value = false
            }
        }
    }

    /**
     * A failure leaves the current list unchanged and sets no error.
     */
    fun refreshActiveSessions() {
        val token = repository.cloudAuthToken.value ?: return
        viewModelScope.launch {
            val result = platformApiClient.fetchSessionsResult(token)
            if (result is PlatformApiResult.Success) {
                _activeSessions.value = result.data
            }
        }
    }

    /**
     * The "single" scope revokes just the given session id; the list is reloaded afterwards.
     */
    fun revokeActiveSession(sessionId: String) {
        val token = repository.cloudAuthToken.value ?: return
        viewModelScope.launch {
            _isCloudSyncBusy.value = true
            try {
                when (val result = platformApiClient.revokeSessionsResult(token, sessionId, "single")) {
                    is PlatformApiResult.Failure -> _cloudSyncError.value = result.message
                    is PlatformApiResult.Success -> {
                        _cloudSyncStatusMessage.value = "Session revoked."
                        refreshActiveSessions()
                    }
                }
            } finally {
                _isCloudSyncBusy.value = false
            }
        }
    }

    /**
     * The "others" scope with no session id revokes every other session, and the returned count
     * fills the message, for example "Signed out of 2 other session(s).".
     */
    fun revokeOtherSessions() {
        val token = repository.cloudAuthToken.value ?: return
        viewModelScope.launch {
            _isCloudSyncBusy.value = true
            try {
                when (val result = platformApiClient.revokeSessionsResult(token, null, "others")) {
                    is PlatformApiResult.Failure -> _cloudSyncError.value = result.message
                    is PlatformApiResult.Success -> {
                        _cloudSyncStatusMessage.value =
                            "Signed out of ${result.data.revokedCount} other session(s)."
                        refreshActiveSessions()
                    }
                }
            } finally {
                _isCloudSyncBusy.value = false
            }
        }
    }

    /**
     * No readiness guard. The cache_clear event is dropped when the gate is not ready, as
     * emitTelemetryEvent requires.
     */
    fun clearApplicationCaches() {
        viewModelScope.launch {
            networkService.clearAllCaches()
            repository.clearSearchHistory()
            _cloudSyncStatusMessage.value = "Metadata, trailer, logo, and search caches cleared."
            emitTelemetryEvent("cache_clear", category = "application")
        }
    }

    // =========================================================
    // Cross-platform cloud sync
    // =========================================================
    fun buildPreferencesPayload(): SyncUserPreferencesPayload {
        // updatedAtEpochMs is stamped when the payload is built, not when the settings last
        // changed.
        return SyncUserPreferencesPayload(
            preferredQuality = repository.preferredQuality.value,
            preferredAudioMode = repository.preferredAudioMode.value.rawValue,
            preferredAudioLanguage = repository.preferredAudioLanguage.value,
            preferredSubtitleLanguage = repository.preferredSubtitleLanguage.value,
            defaultSubtitleEnabled = repository.defaultSubtitleEnabled.value,
            subtitleSize = repository.subtitleSize.value,
            subtitleAppearance = repository.subtitleAppearance.value,
            autoPlayNextEpisode = repository.autoPlayNextEpisode.value,
            autoSkipIntro = repository.autoSkipIntro.value,
            autoplayTrailers = repository.autoplayTrailers.value,
            muteTrailersByDefault = repository.isHeroTrailerMuted.value,
            rememberPlaybackPosition = repository.rememberPlaybackPosition.value,
            continueWatchingBehavior = repository.continueWatchingBehavior.value,
            themePreference = repository.themePreference.value,
            amoledTrueBlack = repository.amoledTrueBlack.value,
            uiAnimationsEnabled = repository.uiAnimationsEnabled.value,
            preferredContentLanguage = repository.preferredContentLanguage.value,
            posterDensity = repository.posterDensity.value,
            adultContentEnabled = repository.isAdultVerified.value,
            preferredMovieProviderKey = repository.preferredServerName.value,
            updatedAtEpochMs = Clock.System.now().toEpochMilliseconds(),
        )
    }

    /**
     * Writes every field straight to the repository instead of going through setAudioMode, so
     * applying server values does not trigger another preferences push or settings_change event. A
     * null or blank provider key keeps the local preferred server.
     */
    private fun applyRemotePreferences(remote: SyncUserPreferencesPayload) {
        repository.setPreferredQuality(remote.preferredQuality)
        repository.setPreferredAudio(AudioMode.fromRaw(remote.preferredAudioMode))
        repository.setPreferredAudioLanguage(remote.preferredAudioLanguage)
        repository.setPreferredSubtitleLanguage(remote.preferredSubtitleLanguage)
        repository.setDefaultSubtitleEnabled(remote.defaultSubtitleEnabled)
        repository.setSubtitleSize(remote.subtitleSize)
        repository.setSubtitleAppearance(remote.subtitleAppearance)
        repository.setAutoplayTrailers(remote.autoplayTrailers)
        repository.setHeroTrailerMuted(remote.muteTrailersByDefault)
        repository.setAutoPlayNextEpisode(remote.autoPlayNextEpisode)
        repository.setAutoSkipIntro(remote.autoSkipIntro)
        repository.setRememberPlaybackPosition(remote.rememberPlaybackPosition)
        repository.setContinueWatchingBehavior(remote.continueWatchingBehavior)
        repository.setThemePreference(remote.themePreference)
        repository.setAmoledTrueBlack(remote.amoledTrueBlack)
        repository.setUiAnimationsEnabled(remote.uiAnimationsEnabled)
        repository.setPreferredContentLanguage(remote.preferredContentLanguage)
        repository.setPosterDensity(remote.posterDensity)
        repository.setAdultVerified(remote.adultContentEnabled)
        remote.preferredMovieProviderKey?.takeIf { it.isNotBlank() }?.let { repository.setPreferredServer(it) }
    }

    /**
     * The settings_change event is emitted even when signed out. The push result is ignored, so a
     * failure here sets no sync error.
     */
    fun syncPreferencesToBackend() {
        emitTelemetryEvent("settings_change", category = "application")
        val token = repository.cloudAuthToken.value ?: return
        viewModelScope.launch {
            platformApiClient.updatePreferencesResult(token, buildPreferencesPayload())
        }
    }

    /**
     * Sends a telemetry event and does not wait for it. It is dropped entirely when auto-loading
     * is off or the gate is not ready. The token may be null and is sent as it stands, and
     * durationMs is reported as latencyMs.
     */
    fun emitTelemetryEvent(
        eventType: String,
        category: String = "application",
        mediaId: Int? = null,
        mediaType: String? = null,
        mediaTitle: String? = null,
        providerKey: String? = null,
        durationMs: Int? = null,
        positionSeconds: Int? = null,
        durationSeconds: Int? = null,
        success: Boolean = true,
        errorCode: String? = null,
    ) {
        if (!autoLoadInitialCatalogs || !isBackendReady()) {
            return
        }
        val token = repository.cloudAuthToken.value
        val deviceId = repository.getOrCreateDeviceId(platformName)
        // With success true the given code is sent, possibly null; with success false a missing
        // code becomes "CLIENT_FAILURE".
        viewModelScope.launch {
            platformApiClient.recordTelemetryEvent(
                bearerToken = token,
                event = TelemetryEventPayload(
                    eventType = eventType,
                    category = category,
                    deviceId = deviceId,
                    platform = platformName,
                    appVersion = appVersionName,
                    mediaId = mediaId,
                    mediaType = mediaType,
                    mediaTitle = mediaTitle,
                    providerKey = providerKey,
                    positionSeconds = positionSeconds,
                    durationSeconds = durationSeconds,
                    latencyMs = durationMs,
                    errorCode = if (success) errorCode else errorCode ?: "CLIENT_FAILURE",
                ),
            )
        }
    }

    /**
     * An UNAUTHORIZED answer also goes to the gate as expired authentication; other failures only
     * set the error and keep the previous list.
     */
    fun refreshRegisteredDevices() {
        val token = repository.cloudAuthToken.value ?: return
        viewModelScope.launch {
            when (val result = platformApiClient.fetchDevicesResult(token)) {
                is PlatformApiResult.Success -> {
                    _registeredDevices.value = result.data
                }
                is PlatformApiResult.Failure -> {
                    _cloudSyncError.value = result.message
                    if (result.category == PlatformFailureCategory.UNAUTHORIZED) {
                        handleRuntimeBackendFailure(result)
                    }
                }
            }
        }
    }

    /**
     * Requires a ready gate and a stored token. Each run sends the whole local watchlist and
     * progress lists plus deletion tombstones and preferences, then replaces local state with the
     * server's merged result.
     */
    fun synchronizeWithCloud() {
        if (!isBackendReady()) return
        val token = repository.cloudAuthToken.value ?: return
        viewModelScope.launch {
            _isCloudSyncBusy.value = true
            _cloudSyncError.value = null
            try {
                val nowMs = Clock.System.now().toEpochMilliseconds()
                // Every upsert is stamped with the time of this sync as both added and updated
                // time. A missing display year is sent as none.
                val localWatchlistUpserts = repository.watchlist.value.map { item ->
                    SyncWatchlistItemPayload(
                        mediaId = item.id,
                        mediaType = item.resolvedContentType.rawValue,
                        title = item.displayTitle,
                        posterPath = item.posterPath,
                        backdropPath = item.backdropPath,
                        releaseYear = item.displayYear,
                        voteAverage = item.ratingText,
                        addedAtEpochMs = nowMs,
                        updatedAtEpochMs = nowMs
                    )
                }

                // Tombstones stamp every time field with the deletion time, and that is the only
                // time these entries carry.
                val localWatchlistTombstones = repository.watchlistTombstones.value.map { tombstone ->
                    SyncWatchlistItemPayload(
                        mediaId = tombstone.mediaId,
                        mediaType = tombstone.mediaType,
                        title = tombstone.title,
                        addedAtEpochMs = tombstone.deletedAtEpochMs,
                        updatedAtEpochMs = tombstone.deletedAtEpochMs,
                        deletedAtEpochMs = tombstone.deletedAtEpochMs
                    )
                }

                val localWatchlist = localWatchlistUpserts + localWatchlistTombstones

                // contentKey uses the same format as the completion key, for example "<content
                // type raw value>:42:s2:e5". An entry counts as completed at a progress fraction
                // of 0.9 or more, and the current preferred server and audio are attached to every
                // entry.
                val localContinueWatchingUpserts = repository.continueWatching.value.map { entry ->
                    SyncWatchProgressItemPayload(
                        contentKey = "${entry.media.resolvedContentType.rawValue}:${entry.media.id}:s${entry.season}:e${entry.episode}",
                        mediaId = entry.media.id,
                        mediaType = entry.media.resolvedContentType.rawValue,
                        title = entry.media.displayTitle,
                        posterPath = entry.media.posterPath,
                        backdropPath = entry.media.backdropPath,
                        seasonNumber = entry.season,
                        episodeNumber = entry.episode,
                        elapsedSeconds = entry.elapsedSeconds.toInt(),
                        durationSeconds = entry.durationSeconds.toInt(),
                        completed = entry.progressFraction >= 0.9,
                        preferredServerName = repository.preferredServerName.value,
                        preferredAudioMode = repository.preferredAudioMode.value.rawValue,
                        watchedAtEpochMs = entry.updatedAtEpochMillis
                    )
                }

                // Deleted progress entries are sent with zero elapsed and duration time and
                // completed set to false, keyed by their stored contentKey.
                val localContinueWatchingTombstones = repository.continueWatchingTombstones.value.map { tombstone ->
                    SyncWatchProgressItemPayload(
                        contentKey = tombstone.contentKey,
                        mediaId = tombstone.mediaId,
                        mediaType = tombstone.mediaType,
                        title = tombstone.title,
                        seasonNumber = tombstone.seasonNumber,
                        episodeNumber = tombstone.episodeNumber,
                        elapsedSeconds = 0,
                        durationSeconds = 0,
                        completed = false,
                        preferredServerName = repository.preferredServerName.value,
                        preferredAudioMode = repository.preferredAudioMode.value.rawValue,
                        watchedAtEpochMs = tombstone.deletedAtEpochMs,
                        deletedAtEpochMs = tombstone.deletedAtEpochMs
                    )
                }

                val localContinueWatching = localContinueWatchingUpserts + localContinueWatchingTombstones

                val localPreferences = buildPreferencesPayload()

                // The device name capitalises only the first letter of the platform, so "android"
                // becomes "CyriNix Android".
                val response = platformApiClient.synchronizeStateResult(
                    bearerToken = token,
                    payload = CloudSyncRequestPayload(
                        device = SyncDeviceMetadataPayload(
                            deviceId = repository.getOrCreateDeviceId(platformName),
                            deviceName = "CyriNix ${platformName.replaceFirstChar { it.uppercase() }}",
                            platform = platformName,
                            appVersion = appVersionName
                        ),
                        watchlist = localWatchlist,
                        watchProgress = localContinueWatching,
                        preferences = localPreferences
                    )
                )
                when (response) {
                    is PlatformApiResult.Success -> {
                        val syncResult = response.data

                        // Server entries that carry a deletion time are dropped. The rest become
                        // MediaItems with the title used as both title and name. voteAverage text
                        // is parsed, so "7.4" gives 7.4 and unparseable text gives 8.0, and the
                        // release year fills releaseDate.
                        val activeRemoteWatchlist = syncResult.watchlist.filter { it.deletedAtEpochMs == null }
                        val mergedMediaItems = activeRemoteWatchlist.map { payload ->
                            MediaItem(
                                id = payload.mediaId,
                                title = payload.title,
                                name = payload.title,
                                posterPath = payload.posterPath,
                                backdropPath = payload.backdropPath,
                                voteAverage = payload.voteAverage.toDoubleOrNull() ?: 8.0,
                                releaseDate = payload.releaseYear,
                                mediaType = payload.mediaType
                            )
                        }

                        val activeRemoteContinueWatching = syncResult.continueWatching.filter { it.deletedAtEpochMs == null }
                        // Duration is raised to at least 600 seconds: a remote duration of 0
                        // becomes 600, while 2,400 stays 2,400.
                        val mergedContinueWatching = activeRemoteContinueWatching.map { payload ->
                            ContinueWatchingEntry(
                                media = MediaItem(
                                    id = payload.mediaId,
                                    title = payload.title,
                                    name = payload.title,
                                    posterPath = payload.posterPath,
                                    backdropPath = payload.backdropPath,
                                    mediaType = payload.mediaType
                                ),
                                season = payload.seasonNumber,
                                episode = payload.episodeNumber,
                                elapsedSeconds = payload.elapsedSeconds.toDouble(),
                                durationSeconds = payload.durationSeconds.toDouble().coerceAtLeast(600.0),
                                updatedAtEpochMillis = payload.watchedAtEpochMs
                            )
                        }

                        // Remote items are reconciled into the repository first, then remote
                        // preferences, when present, overwrite the local ones.
                        repository.reconcileCloudSyncData(
                            remoteWatchlistItems = mergedMediaItems,
                            remoteContinueEntries = mergedContinueWatching,
                            syncedAtEpochMs = syncResult.syncedAtEpochMs
                        )

                        syncResult.preferences?.let { applyRemotePreferences(it) }

                        _cloudSyncError.value = null
                        _cloudSyncStatusMessage.value = "Cloud library synchronised."
                    }
                    is PlatformApiResult.Failure -> {
                        // Unlike sign-in, UNAUTHORIZED is included here, so an expired token
                        // during sync clears the session and closes the gate as expired
                        // authentication.
                        _cloudSyncError.value = response.message
                        if (
                            response.category == PlatformFailureCategory.UNAUTHORIZED ||
                            response.category == PlatformFailureCategory.NETWORK_UNAVAILABLE ||
                            response.category == PlatformFailureCategory.TIMEOUT ||
                            response.category == PlatformFailureCategory.SERVER_ERROR
                        ) {
                            handleRuntimeBackendFailure(response)
                        }
                    }
                }
            } finally {
                _isCloudSyncBusy.value = false
            }
        }
    }

    /**
     * retryBackoffMsForAttempt doubles from 1000 ms: attempt 1 gives 1000, 2 gives 2000, 3 gives
     * 4000, and 4 or more give 8000. Zero or negative attempts clamp to 1000.
     */
    companion object {
        /** Exponential backoff per retry attempt (1-based). */
        fun retryBackoffMsForAttempt(attempt: Int): Long =
            (1000L * (1 shl (attempt - 1).coerceIn(0, 3))).coerceAtMost(8000L)

        /**
         * Returns a negative number, 0 or a positive number, like compareTo. Surrounding
         * whitespace and one leading "v" are removed; parts that are not numbers count as 0, and
         * so do missing parts. Examples: "v4.1" equals "4.1.0"; "4.10" is above "4.9" because 10 >
         * 9; "4.0.1-beta" equals "4.0.0", since "1-beta" parses as nothing.
         */
        fun compareSemver(lhs: String, rhs: String): Int {
            val lhsParts = lhs.trim().removePrefix("v").split('.').map { it.toIntOrNull() ?: 0 }
            val rhsParts = rhs.trim().removePrefix("v").split('.').map { it.toIntOrNull() ?: 0 }
            val max = maxOf(lhsParts.size, rhsParts.size)
            for (i in 0 until max) {
                val l = lhsParts.getOrElse(i) { 0 }
                val r = rhsParts.getOrElse(i) { 0 }
                // The first part that differs decides the result, and later parts are never looked
                // at.
                if (l != r) return l.compareTo(r)
            }
            return 0
        }
    }
}
