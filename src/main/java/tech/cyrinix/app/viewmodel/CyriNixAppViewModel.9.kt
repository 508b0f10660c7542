package tech.cyrinix.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import tech.cyrinix.app.core.database.CyriNixRepository
import tech.cyrinix.app.core.network.PlatformApiResult
import tech.cyrinix.app.core.network.PlatformDeviceItem
import tech.cyrinix.app.core.network.PlatformSessionItem
import tech.cyrinix.app.core.network.CyriNixPlatformApiClient

class CyriNixAppViewModel(
    val repository: CyriNixRepository,
    val platformApiClient: CyriNixPlatformApiClient
) : ViewModel() {

    private val _cloudSyncStatusMessage = MutableStateFlow("Paste an APK-compatible API token to enable cross-device sync.")

    private val _cloudSyncError = MutableStateFlow<String?>(null)

    private val _isCloudSyncBusy = MutableStateFlow(false)

    private val _registeredDevices = MutableStateFlow<List<PlatformDeviceItem>>(emptyList())

    private val _activeSessions = MutableStateFlow<List<PlatformSessionItem>>(emptyList())

    fun deleteCloudAccountPermanently() {
        // Without a stored token this returns silently: no error message and no busy state.
        val token = repository.cloudAuthToken.value ?: return
        viewModelScope.launch {
            _isCloudSyncBusy.value = true
            _cloudSyncError.value = null
            try {
                val success = platformApiClient.deleteAccount(token)
                if (success) {
                    // Local session and cached device and session lists are cleared only after the
                    // server confirms deletion.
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

    fun updateCloudProfile(name: String?, image: String?, email: String?) {
        val token = repository.cloudAuthToken.value ?: return
        viewModelScope.launch {
            _isCloudSyncBusy.value = true
            _cloudSyncError.value = null
            try {
                // Blank or whitespace-only input becomes null, e.g. "  " is sent as null, never as
                // an empty string.
                val cleanedName = name?.trim()?.takeIf { it.isNotBlank() }
                val cleanedImage = image?.trim()?.takeIf { it.isNotBlank() }
                val cleanedEmail = email?.trim()?.takeIf { it.isNotBlank() }
                
                when (val result = platformApiClient.updateProfileResult(token, cleanedName, cleanedImage, cleanedEmail)) {
                    is PlatformApiResult.Failure -> _cloudSyncError.value = result.message
                    is PlatformApiResult.Success -> {
                        // Stores the profile as returned by the server, not the cleaned inputs,
                        // under the same token.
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

    fun changeCloudPassword(currentPassword: String, newPassword: String, revokeOthers: Boolean = true) {
        val token = repository.cloudAuthToken.value ?: return
        // Checked before launching, so a too-short password sets the error at once and never
        // toggles the busy flag or reaches the server; "at least 8" means length 8 passes, 7
        // fails.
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
                        // Starts its own coroutine, so the busy flag is cleared before the session
                        // list arrives.
                        refreshActiveSessions()
                    }
                }
            } finally {
                _isCloudSyncBusy.value = false
            }
        }
    }

    fun refreshActiveSessions() {
        val token = repository.cloudAuthToken.value ?: return
        viewModelScope.launch {
            // Runs without the busy flag and without touching the error, so it can back up other
            // actions quietly.
            val result = platformApiClient.fetchSessionsResult(token)
            // A failure keeps the previous list rather than emptying it.
            if (result is PlatformApiResult.Success) {
                _activeSessions.value = result.data
            }
        }
    }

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

}
