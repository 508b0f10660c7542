package tech.cyrinix.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import tech.cyrinix.app.core.database.CyriNixRepository
import tech.cyrinix.app.core.models.AudioMode
import tech.cyrinix.app.core.network.PlatformApiResult
import tech.cyrinix.app.core.network.CyriNixNetworkService
import tech.cyrinix.app.core.network.CyriNixPlatformApiClient
import tech.cyrinix.app.core.network.SyncUserPreferencesPayload
import tech.cyrinix.app.core.network.TelemetryEventPayload

/**
 * Account session actions, cache clearing, preference sync to the backend and
 * the telemetry emitter. Members used here but declared elsewhere in the class:
 *
 * fun isBackendReady(): Boolean
 * fun refreshActiveSessions()
 */
class CyriNixAppViewModel(
    private val networkService: CyriNixNetworkService,
    val repository: CyriNixRepository,
    val platformApiClient: CyriNixPlatformApiClient,
    val platformName: String,
    val appVersionName: String,
    private val autoLoadInitialCatalogs: Boolean,
) : ViewModel() {

    private val _cloudSyncStatusMessage = MutableStateFlow<String?>(null)
    private val _cloudSyncError = MutableStateFlow<String?>(null)
    private val _isCloudSyncBusy = MutableStateFlow(false)

    fun revokeOtherSessions() {
        // Without a token this returns silently: no busy flag and no error message.
        val token = repository.cloudAuthToken.value ?: return
        viewModelScope.launch {
            _isCloudSyncBusy.value = true
            try {
                when (val result = platformApiClient.revokeSessionsResult(token, null, "others")) {
                    is PlatformApiResult.Failure -> _cloudSyncError.value = result.message
                    is PlatformApiResult.Success -> {
                        _cloudSyncStatusMessage.value =
                            "Signed out of ${result.data.revokedCount} other session(s)."
                        // The session list is refreshed only after a successful revoke.
                        refreshActiveSessions()
                    }
                }
            } finally {
                // Reset in finally so the busy flag clears even if the call throws or the
                // coroutine is cancelled.
                _isCloudSyncBusy.value = false
            }
        }
    }

    fun clearApplicationCaches() {
        viewModelScope.launch {
            networkService.clearAllCaches()
            repository.clearSearchHistory()
            // Set only after both clears finish, with telemetry after that; no token is needed.
            _cloudSyncStatusMessage.value = "Metadata, trailer, logo, and search caches cleared."
            emitTelemetryEvent("cache_clear", category = "application")
        }
    }

    // =========================================================
    // Cross-platform cloud sync
    // =========================================================
    fun buildPreferencesPayload(): SyncUserPreferencesPayload {
        // homeTrendingEnabled is always sent as true, not read from the repository. updatedAt is
        // stamped when the payload is built, not when the settings last changed.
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
            homeTrendingEnabled = true,
            themePreference = repository.themePreference.value,
            amoledTrueBlack = repository.amoledTrueBlack.value,
            uiAnimationsEnabled = repository.uiAnimationsEnabled.value,
            preferredContentLanguage = repository.preferredContentLanguage.value,
            posterDensity = repository.posterDensity.value,
            adultContentEnabled = repository.isAdultVerified.value,
            preferredMovieProviderKey = repository.preferredServerName.value,
            updatedAt = Clock.System.now().toEpochMilliseconds(),
        )
    }

    /**
     * This also overwrites local adult verification with the remote value.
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
        // Every other field overwrites the local value unconditionally. A null or blank provider
        // key leaves the local server choice unchanged.
        remote.preferredMovieProviderKey?.takeIf { it.isNotBlank() }?.let { repository.setPreferredServer(it) }
    }

    fun syncPreferencesToBackend() {
        // The event is emitted before the token check, so settings changes are recorded even when
        // signed out.
        emitTelemetryEvent("settings_change", category = "application")
        val token = repository.cloudAuthToken.value ?: return
        viewModelScope.launch {
            // The result is not inspected, so no status, error or busy flag is set here.
            platformApiClient.updatePreferencesResult(token, buildPreferencesPayload())
        }
    }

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
        // Telemetry is dropped, not queued, when initial catalog loading is off or the backend is
        // not ready.
        if (!autoLoadInitialCatalogs || !isBackendReady()) {
            return
        }
        // The token may be null; the event is then sent without it rather than skipped. Token and
        // device id are read at call time, before the coroutine starts.
        val token = repository.cloudAuthToken.value
        val deviceId = repository.getOrCreateDeviceId(platformName)
        viewModelScope.launch {
            platformApiClient.recordTelemetryEvent(
                token = token,
                payload = TelemetryEventPayload(
                    eventType = eventType,
                    eventCategory = category,
                    deviceId = deviceId,
                    platform = platformName,
                    appVersion = appVersionName,
                    mediaId = mediaId,
                    mediaType = mediaType,
                    mediaTitle = mediaTitle,
                    providerKey = providerKey,
                    positionSeconds = positionSeconds,
                    durationSeconds = durationSeconds,
                    durationMs = durationMs,
                    errorCode = if (success) errorCode else errorCode ?: "CLIENT_FAILURE",
                ),
            )
        }
    }

}
