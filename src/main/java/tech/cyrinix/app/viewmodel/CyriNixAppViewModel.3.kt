package tech.cyrinix.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import tech.cyrinix.app.core.models.HomeCatalogBundle
import tech.cyrinix.app.core.models.CyriNixTab
import tech.cyrinix.app.core.network.BackendConnectionState
import tech.cyrinix.app.core.network.BackendDiagnostics
import tech.cyrinix.app.core.network.PlatformApiResult
import tech.cyrinix.app.core.network.PlatformDeviceItem
import tech.cyrinix.app.core.network.PlatformFailureCategory
import tech.cyrinix.app.core.network.CyriNixPlatformApiClient
import tech.cyrinix.app.core.providers.StreamProviderEngine

class CyriNixAppViewModel(
    val platformApiClient: CyriNixPlatformApiClient,
    val platformName: String,
    val appVersionName: String,
    private val autoLoadInitialCatalogs: Boolean,
    private val enforceBackendGate: Boolean
) : ViewModel() {

    private val _connectionState = MutableStateFlow(BackendConnectionState.INITIALIZING_CONNECTION)
    private val _diagnostics = MutableStateFlow(BackendDiagnostics())
    private val _isRetryingConnection = MutableStateFlow(false)
    private var connectionJob: Job? = null
    private var lastAttemptCount: Int = 0

    private val _homeFeed = MutableStateFlow<HomeCatalogBundle?>(null)
    private val _maintenanceNotice = MutableStateFlow<String?>(null)
    private val _runtimeDisconnectedDuringPlayback = MutableStateFlow(false)
    private val _registeredDevices = MutableStateFlow<List<PlatformDeviceItem>>(emptyList())

    fun connectAndInitializeBackend(
        isManualRetry: Boolean = false,
        isForegroundRevalidation: Boolean = false,
        useBackoffDelay: Boolean = true
    ) {
        // A non-manual call is ignored while an attempt is still running. A manual retry always
        // goes ahead and replaces the running job.
        if (connectionJob?.isActive == true && !isManualRetry) return
        if (isManualRetry) {
            connectionJob?.cancel()
        }
        connectionJob = viewModelScope.launch {
            if (enforceBackendGate) {
                // This flag is only ever set to true here. Turning enforceBackendGate off does not
                // clear a value set by an earlier attempt.
                StreamProviderEngine.requireRemoteConfiguration = true
            }
            // The counter is only reset after a full success, so failed attempts build on each
            // other. The value is copied into a local so this run keeps its own number even if
            // another launch increments the counter.
            lastAttemptCount += 1
            val attemptCount = lastAttemptCount

            if (isManualRetry) {
                _isRetryingConnection.value = true
            }

            // The first attempt (count 1) never waits. Attempt 2 waits
            // retryBackoffMsForAttempt(1), attempt 3 waits retryBackoffMsForAttempt(2), and so on.
            if (useBackoffDelay && attemptCount > 1) {
                val backoffDelay = retryBackoffMsForAttempt(attemptCount - 1)
                delay(backoffDelay)
            }

            try {
                // A foreground revalidation of an already connected backend skips the intermediate
                // states, so the UI stays CONNECTED_AND_READY. Any failure below still moves it to
                // a gate state.
                val isAlreadyReady = isForegroundRevalidation && _connectionState.value == BackendConnectionState.CONNECTED_AND_READY
                if (!isAlreadyReady) {
                    _connectionState.value = BackendConnectionState.INITIALIZING_CONNECTION
                }

                val validation = platformApiClient.urlValidation
                if (!validation.isValid) {
                    transitionToGateFailure(
                        state = BackendConnectionState.INVALID_OR_INCOMPATIBLE_RESPONSE,
                        httpStatus = null,
                        errorCode = "CONFIGURATION_ERROR",
                        message = validation.errorMessage ?: "Invalid backend API configuration.",
                        attempt = attemptCount
                    )
                    // Returning from the launch still runs the finally block, so the retry flag is
                    // cleared on every early exit.
                    return@launch
                }

                if (!isAlreadyReady) {
                    _connectionState.value = BackendConnectionState.CHECKING_SERVER_AVAILABILITY
                }

                val readyResult = platformApiClient.checkServerReadinessResult()
                if (readyResult is PlatformApiResult.Failure) {
                    transitionToGateFailure(
                        state = mapFailureToState(readyResult.category),
                        httpStatus = readyResult.httpStatus,
                        errorCode = readyResult.errorCode,
                        message = readyResult.message,
                        attempt = attemptCount
                    )
                    return@launch
                }
                // Every Failure has already returned above, so only Success reaches this cast.
                val readyData = (readyResult as PlatformApiResult.Success).data

                // Update diagnostics with readiness info
                _diagnostics.value = _diagnostics.value.copy(
                    configuredHost = validation.host,
                    productionUrl = validation.normalizedUrl,
                    readyAt = Clock.System.now().toEpochMilliseconds(),
                    latencyMs = readyData.database?.latencyMs,
                    connectionAttemptCount = attemptCount
                )

                if (!isAlreadyReady) {
                    _connectionState.value = BackendConnectionState.LOADING_CONFIGURATION
                }

                val bootstrapResult = platformApiClient.fetchBootstrapConfigurationResult(
                    platform = platformName,
                    currentVersion = appVersionName,
                    deviceId = repository.getOrCreateDeviceId(platformName),
                    authToken = repository.cloudAuthToken.value
                )
                if (bootstrapResult is PlatformApiResult.Failure) {
                    transitionToGateFailure(
                        state = mapFailureToState(bootstrapResult.category),
                        httpStatus = bootstrapResult.httpStatus,
                        errorCode = bootstrapResult.errorCode,
                        message = bootstrapResult.message,
                        attempt = attemptCount
                    )
                    return@launch
                }
                val bootstrapData = (bootstrapResult as PlatformApiResult.Success).data
                // Any platform name other than "ios" (compared without case) reads the Android
                // application config.
                val platformAppConfig = if (platformName.equals("ios", ignoreCase = true)) {
                    bootstrapData.application.ios
                } else {
                    bootstrapData.application.android
                }

                // The two unnamed fields after the HTTP status are cleared on a successful bootstrap
                _diagnostics.value = _diagnostics.value.copy(
                    validation.host,
                    validation.normalizedUrl,
                    200,
                    null,
                    null,
                    Clock.System.now().toEpochMilliseconds(),
                    bootstrapData.application.apiVersion,
                    connectionAttemptCount = attemptCount,
                    supportEmail = bootstrapData.application.support.email,
                    statusPageUrl = bootstrapData.application.support.statusUrl,
                    maintenanceMessage = bootstrapData.application.maintenanceMessage.takeIf { it.isNotBlank() },
                    releaseNotes = bootstrapData.application.releaseNotes.takeIf { it.isNotBlank() },
                    downloadUrl = platformAppConfig.downloadUrl,
                    minVersion = platformAppConfig.minVersion,
                    latestVersion = platformAppConfig.latestVersion,
                    currentVersion = appVersionName,
                )

                // 1. Maintenance Mode Check
                if (bootstrapData.application.maintenanceMode) {
                    StreamProviderEngine.resetRemoteProviderOverrides()
                    val maintMsg = bootstrapData.application.maintenanceMessage.ifBlank {
                        "CyriNix platform services are undergoing scheduled maintenance. Please check back shortly."
                    }
                    // This notice is set before the gate failure so it is already available once
                    // the state becomes MAINTENANCE_MODE.
                    _maintenanceNotice.value = maintMsg
                    transitionToGateFailure(
                        state = BackendConnectionState.MAINTENANCE_MODE,
                        httpStatus = 503,
                        errorCode = "MAINTENANCE_MODE",
                        message = maintMsg,
                        attempt = attemptCount
                    )
                    return@launch
                }

                // Clears a notice left by an earlier attempt once maintenance is off.
                _maintenanceNotice.value = null

                // 2. Update Required Check
                val updateRequired = bootstrapData.application.updateRequired ||
                    compareSemver(appVersionName, platformAppConfig.minVersion) < 0 ||
                    (platformAppConfig.forceUpdate && compareSemver(appVersionName, platformAppConfig.latestVersion) < 0)
                // Three triggers: the server flag, a version below minVersion, or forceUpdate with
                // a version below latestVersion. For example, app 1.4.0 with min 1.2.0, latest
                // 1.5.0 and forceUpdate true is gated, and the message names 1.5.0.
                if (updateRequired) {
                    StreamProviderEngine.resetRemoteProviderOverrides()
                    transitionToGateFailure(
                        state = BackendConnectionState.UPDATE_REQUIRED,
                        httpStatus = 426,
                        errorCode = "UPDATE_REQUIRED",
                        message = "Version ${if (platformAppConfig.forceUpdate) platformAppConfig.latestVersion else platformAppConfig.minVersion} or newer is required to connect to CyriNix.",
                        attempt = attemptCount
                    )
                    return@launch
                }

                // 3. Apply the bootstrap configuration
                applyBootstrapConfiguration(bootstrapData)

                // 4. Require at least one compatible provider
                if (!StreamProviderEngine.isServerConfigured()) {
                    // This check runs after applyBootstrapConfiguration, so it reflects the
                    // providers that were just applied.
                    transitionToGateFailure(
                        state = BackendConnectionState.INVALID_OR_INCOMPATIBLE_RESPONSE,
                        httpStatus = 200,
                        errorCode = "NO_COMPATIBLE_PROVIDERS",
                        message = "Backend did not return any compatible enabled streaming providers.",
                        attempt = attemptCount
                    )
                    return@launch
                }

                // 5. Validate Auth Session
                val token = repository.cloudAuthToken.value
                // Profile validation only runs when a non-blank token is stored. Signed-out users
                // skip straight to success.
                if (!token.isNullOrBlank()) {
                    val profileResult = platformApiClient.fetchProfileResult(token)
                    if (profileResult is PlatformApiResult.Failure) {
                        // Only UNAUTHORIZED discards the stored session. Network or server
                        // failures keep it and gate with the mapped state, so a later retry can
                        // reuse the token.
                        if (profileResult.category == PlatformFailureCategory.UNAUTHORIZED) {
                            // The session, the device list and the player are all cleared before
                            // the state changes, so nothing still tied to the expired session
                            // remains once AUTHENTICATION_EXPIRED is published.
                            repository.clearCloudSession()
                            _registeredDevices.value = emptyList()
                            closeCinemaPlayer()
                            transitionToGateFailure(
                                state = BackendConnectionState.AUTHENTICATION_EXPIRED,
                                httpStatus = profileResult.httpStatus ?: 401,
                                errorCode = profileResult.errorCode ?: "AUTHENTICATION_EXPIRED",
                                message = profileResult.message,
                                attempt = attemptCount
                            )
                            return@launch
                        } else {
                            transitionToGateFailure(
                                state = mapFailureToState(profileResult.category),
                                httpStatus = profileResult.httpStatus,
                                errorCode = profileResult.errorCode,
                                message = profileResult.message,
                                attempt = attemptCount
                            )
                            return@launch
                        }
                    }
                    val profile = (profileResult as PlatformApiResult.Success).data
                    repository.saveCloudSession(
                        token = token,
                        name = profile.name,
                        email = profile.email,
                        role = profile.role,
                        image = profile.image,
                        emailVerified = profile.emailVerified,
                        createdAt = profile.createdAt
                    )
                }

                // 6. Success state sequence
                lastAttemptCount = 0
                _runtimeDisconnectedDuringPlayback.value = false
                // Ready is published only after every gate above has passed. The
                // playback-disconnect flag is cleared first.
                _connectionState.value = BackendConnectionState.CONNECTED_AND_READY

                // Trigger initial data loads while no home feed has been loaded yet
                if (autoLoadInitialCatalogs && _homeFeed.value == null) {
                    // These loads only run while no home feed is loaded, so later revalidations
                    // and retries do not reload the catalogs. force = true is passed on each call.
                    loadHomeFeed(force = true)
                    loadCatalog(CyriNixTab.MOVIES, force = true)
                    loadCatalog(CyriNixTab.TV_SHOWS, force = true)
                    loadCatalog(CyriNixTab.ANIME, force = true)
                    emitTelemetryEvent("app_open", "application")
                }

                // The token is read again here rather than reusing the earlier local, so this
                // branch sees the value as stored after the profile step.
                if (!repository.cloudAuthToken.value.isNullOrBlank()) {
                    registerCurrentDevice()
                    synchronizeWithCloud()
                    refreshActiveSessions()
                }
            } finally {
                // Runs on success, on every early return and on cancellation.
                _isRetryingConnection.value = false
            }
        }
    }

}
