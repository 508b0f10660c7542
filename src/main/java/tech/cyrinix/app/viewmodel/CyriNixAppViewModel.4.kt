package tech.cyrinix.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import tech.cyrinix.app.core.database.CyriNixRepository
import tech.cyrinix.app.core.models.HomeCatalogBundle
import tech.cyrinix.app.core.models.HomeFeedFilter
import tech.cyrinix.app.core.models.PlaybackLaunchRequest
import tech.cyrinix.app.core.models.CyriNixTab
import tech.cyrinix.app.core.network.BackendConnectionState
import tech.cyrinix.app.core.network.BackendDiagnostics
import tech.cyrinix.app.core.network.PlatformApiResult
import tech.cyrinix.app.core.network.PlatformDeviceItem
import tech.cyrinix.app.core.network.PlatformFailureCategory
import tech.cyrinix.app.core.network.CyriNixNetworkService
import tech.cyrinix.app.core.network.CyriNixPlatformApiClient
import tech.cyrinix.app.integrations.SystemIntegrationController

class CyriNixAppViewModel(
  val repository: CyriNixRepository,
  private val networkService: CyriNixNetworkService,
  val platformApiClient: CyriNixPlatformApiClient,
  private val systemIntegrations: SystemIntegrationController,
  private val enforceBackendGate: Boolean,
) : ViewModel() {

  /**
   * Shared eagerly so value is current before any collector; HOME until the repository emits.
   */
  private val selectedTab = repository.selectedTabFlow.stateIn(
    viewModelScope,
    SharingStarted.Eagerly,
    CyriNixTab.HOME
  )

  // Backend connection gate
  private val _connectionState = MutableStateFlow(BackendConnectionState.CONNECTING)
  private val _diagnostics = MutableStateFlow(
    BackendDiagnostics(
      host = platformApiClient.urlValidation.host,
      baseUrl = platformApiClient.baseUrl,
    )
  )
  private val _runtimeDisconnectedDuringPlayback = MutableStateFlow(false)
  var lastAttemptCount: Int = 0
    private set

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

  private fun transitionToGateFailure(
    state: BackendConnectionState,
    httpStatus: Int?,
    errorCode: String?,
    errorMessage: String?,
    attemptCount: Int = lastAttemptCount,
  ) {
    val now = Clock.System.now().toEpochMilliseconds()
    _diagnostics.value = _diagnostics.value.copy(
      host = platformApiClient.urlValidation.host,
      baseUrl = platformApiClient.baseUrl,
      lastHealthHttpStatus = httpStatus,
      lastHealthErrorCode = errorCode,
      lastHealthErrorMessage = errorMessage,
      lastCheckedAtEpochMillis = now,
      retryAttemptNumber = attemptCount,
    )
    // Any gate failure during playback marks a runtime disconnect, except an expired session: that
    // closes the player outright and clears the flag, since playback cannot resume without signing
    // in again.
    val playbackActive = activePlaybackRequest.value != null
    if (state == BackendConnectionState.AUTHENTICATION_EXPIRED && playbackActive) {
      closeCinemaPlayer()
      _runtimeDisconnectedDuringPlayback.value = false
    } else if (playbackActive) {
      _runtimeDisconnectedDuringPlayback.value = true
    }
    // The state is set last, so diagnostics and the playback flag are already updated when
    // observers react to it.
    _connectionState.value = state
  }

  private fun handleRuntimeBackendFailure(failure: PlatformApiResult.Failure) {
    // With the gate off, runtime failures leave the connection state, session and devices
    // untouched.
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

  private fun probeRuntimeBackendHealth() {
    if (!enforceBackendGate) return
    viewModelScope.launch {
      when (val result = platformApiClient.checkServerReadinessResult()) {
        is PlatformApiResult.Failure -> handleRuntimeBackendFailure(result)
        is PlatformApiResult.Success -> Unit
      }
    }
  }

  fun signInFromExpiredGate(email: String, password: String) {
    // Rejected before any coroutine starts; only the email is trimmed before sign-in, the password
    // is sent as typed.
    if (email.isBlank() || password.isBlank()) {
      _cloudSyncError.value = "Enter your email address and password to continue."
      return
    }
    viewModelScope.launch {
      _isCloudSyncBusy.value = true
      _cloudSyncError.value = null
      _cloudSyncStatusMessage.value = null
      try {
        when (val signInResult = platformApiClient.signInResult(email.trim(), password)) {
          is PlatformApiResult.Failure ->
            _cloudSyncError.value = signInResult.message

          is PlatformApiResult.Success -> {
            val session = signInResult.data
            repository.saveCloudSession(
              bearerToken = session.bearerToken,
              displayName = session.profile.name,
              email = session.profile.email,
            )
            _cloudSyncStatusMessage.value = "Signed in as ${session.profile.email}."
            // Reconnects only after the new session has been saved.
            connectAndInitializeBackend(true)
          }
        }
      } finally {
        // Clears the busy flag on success, failure or cancellation alike.
        _isCloudSyncBusy.value = false
      }
    }
  }

  fun clearExpiredSessionAndReconnect() {
    // The session and device list are dropped before the forced reconnect.
    repository.clearCloudSession()
    _registeredDevices.value = emptyList()
    _cloudSyncError.value = null
    _cloudSyncStatusMessage.value = "Expired session cleared. Re-verifying CyriNix backend…"
    connectAndInitializeBackend(true)
  }

  fun selectTab(tab: CyriNixTab) {
    if (!isBackendReady()) return
    // Re-selecting the current tab gives no selection feedback and writes nothing.
    if (selectedTab.value != tab) {
      systemIntegrations.selectionChanged()
      repository.selectTab(tab)
    }
  }

  private val _homeFeed = MutableStateFlow<HomeCatalogBundle?>(null)
  private val _isHomeLoading = MutableStateFlow(false)
  private val _homeError = MutableStateFlow<String?>(null)
  private val _homeCategoryFilter = MutableStateFlow(HomeFeedFilter.ALL)

  fun selectHomeCategoryFilter(filter: HomeFeedFilter) {
    if (!isBackendReady()) return
    systemIntegrations.selectionChanged()
    _homeCategoryFilter.value = filter
    // The filter is stored even before a feed exists; without a feed there are no logos to
    // prefetch.
    val feed = _homeFeed.value ?: return
    val refinedHeroList = when (filter) {
      // ALL falls back to topTenToday when heroSpotlight is empty and keeps up to 8 items; every
      // other filter keeps up to 5.
      HomeFeedFilter.ALL -> (feed.heroSpotlight.takeIf { it.isNotEmpty() } ?: feed.topTenToday).take(8)
      HomeFeedFilter.MOVIES -> feed.popularMovies.take(5)
      HomeFeedFilter.TV -> feed.trendingTV.take(5)
      HomeFeedFilter.ANIME -> feed.animeSimulcasts.take(5)
      HomeFeedFilter.CRITICS -> feed.awardWinners.take(5)
    }
    prefetchHeroLogos(refinedHeroList)
  }

  fun loadHomeFeed(forceRefresh: Boolean = false) {
    if (!isBackendReady()) return
    viewModelScope.launch {
      _isHomeLoading.value = true
      _homeError.value = null
      try {
        val bundle = networkService.fetchHomeBundle(forceRefresh)
        _homeFeed.value = bundle
        // Loading ends once the bundle arrives; the featured items keep loading after the spinner
        // clears.
        _isHomeLoading.value = false

        // One child coroutine per featured item.
        val featuredItems = (bundle.heroSpotlight.takeIf { it.isNotEmpty() } ?: bundle.topTenToday)
          .take(8)
        // launch returns at once, so errors thrown inside these children are not handled by the
        // catch below.
        featuredItems.forEach { item ->
          launch { loadHomeFeedItem(networkService, item) }
        }
      } catch (e: Throwable) {
        _isHomeLoading.value = false
        _homeError.value = e.message ?: "Unable to load live catalog metadata."
        // A failed fetch triggers a health probe, so a real outage moves the gate into a failure
        // state; a healthy probe leaves the state unchanged.
        probeRuntimeBackendHealth()
      }
    }
  }

  private val _moviesGenreId = MutableStateFlow<String?>(null)
  private val _moviesSortOrder = MutableStateFlow(CatalogSortOption.POPULAR_DESC)

  private val _seriesGenreId = MutableStateFlow<String?>(null)
  private val _seriesSortOrder = MutableStateFlow(CatalogSortOption.POPULAR_DESC)

  private val _animeIsMovieFilter = MutableStateFlow(false)
  private val _animeSortOrder = MutableStateFlow(CatalogSortOption.POPULAR_DESC)

  /**
   * Null means nothing is playing. It is shared eagerly, so the gate reads the current request
   * without a collector.
   */
  private val activePlaybackRequest: StateFlow<PlaybackLaunchRequest?> =
    repository.activePlaybackRequestFlow.stateIn(
      viewModelScope,
      SharingStarted.Eagerly,
      null
    )

  // Cloud account state
  private val _cloudSyncStatusMessage = MutableStateFlow<String?>(null)
  private val _cloudSyncError = MutableStateFlow<String?>(null)
  private val _isCloudSyncBusy = MutableStateFlow(false)
  private val _registeredDevices = MutableStateFlow<List<PlatformDeviceItem>>(emptyList())

  fun updateCatalogFilter(
    tab: CyriNixTab,
    genreId: String?,
    sortOrder: CatalogSortOption,
    animeMovies: Boolean = _animeIsMovieFilter.value,
  ) {
    if (!isBackendReady()) return
    systemIntegrations.selectionChanged()
    // Any other tab changes nothing, though selection feedback has already fired.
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

      // Anime takes no genre; the genreId argument is ignored here.
      CyriNixTab.ANIME -> {
        _animeIsMovieFilter.value = animeMovies
        _animeSortOrder.value = sortOrder
        loadCatalog(CyriNixTab.ANIME, reset = true)
      }

      else -> {}
    }
  }

  fun loadCatalog(tab: CyriNixTab, reset: Boolean = false) {
    if (!isBackendReady()) return
    viewModelScope.launch {
      loadCatalogData(tab, reset)
    }
  }

}
