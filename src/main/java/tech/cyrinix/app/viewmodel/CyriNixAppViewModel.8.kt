package tech.cyrinix.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import tech.cyrinix.app.core.database.CyriNixRepository
import tech.cyrinix.app.core.network.PlatformApiResult
import tech.cyrinix.app.core.network.PlatformDeviceItem
import tech.cyrinix.app.core.network.PlatformFailureCategory
import tech.cyrinix.app.core.network.PlatformSessionItem
import tech.cyrinix.app.core.network.CyriNixPlatformApiClient

/**
 * Holds the cloud account state (busy flag, status, error, devices, sessions) and drives sign-in,
 * registration, password reset and sign-out.
 */
class CyriNixAppViewModel(
    val repository: CyriNixRepository,
    val platformApiClient: CyriNixPlatformApiClient
) : ViewModel() {

    // Cloud Auth & Sync state
    private val _cloudSyncStatusMessage = MutableStateFlow<String?>(null)
    private val _cloudSyncError = MutableStateFlow<String?>(null)
    private val _isCloudSyncBusy = MutableStateFlow<Boolean>(false)
    private val _registeredDevices = MutableStateFlow<List<PlatformDeviceItem>>(emptyList())
    private val _activeSessions = MutableStateFlow<List<PlatformSessionItem>>(emptyList())

    fun signInToCloudAccount(email: String, password: String) {
        // Invalid input is rejected without a coroutine, so the busy flag and status message are
        // left unchanged.
        if (email.isBlank() || password.isBlank()) {
            _cloudSyncError.value = "Enter your email address and password."
            return
        }
        viewModelScope.launch {
            _isCloudSyncBusy.value = true
            _cloudSyncError.value = null
            _cloudSyncStatusMessage.value = null
            try {
                // Only the email is trimmed; the password is sent exactly as typed, since spaces
                // may be part of it.
                when (val result = platformApiClient.signInResult(email.trim(), password)) {
                    is PlatformApiResult.Success -> {
                        // The session is saved before the device, sync and refresh steps that
                        // follow.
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
                // Runs even if the call throws or the coroutine is cancelled, so the busy flag
                // cannot stay stuck on true.
                _isCloudSyncBusy.value = false
            }
        }
    }

    fun registerCloudAccount(name: String, email: String, password: String) {
        // The 8-character minimum applies only to new accounts; sign-in checks only that the
        // password is not blank.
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
                        // Unlike sign-in, registration failures are only shown and are never
                        // passed to handleRuntimeBackendFailure.
                        _cloudSyncError.value = result.message
                    }
                }
            } finally {
                _isCloudSyncBusy.value = false
            }
        }
    }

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
                // A null result is treated as "service unreachable"; a non-null result's message
                // is shown as status.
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

    fun signOutCloudAccount() {
        // The token is read before the session is cleared, so the server sign-out below still has
        // a token to send.
        val currentToken = repository.cloudAuthToken.value
        repository.clearCloudSession()
        _registeredDevices.value = emptyList()
        _activeSessions.value = emptyList()
        _cloudSyncError.value = null
        _cloudSyncStatusMessage.value = "Signed out from CyriNix Cloud Account."
        // Local state is cleared whether or not the server call runs or succeeds; with no stored
        // token there is nothing to revoke remotely.
        if (!currentToken.isNullOrBlank()) {
            viewModelScope.launch {
                platformApiClient.signOut(currentToken)
            }
        }
    }
}
