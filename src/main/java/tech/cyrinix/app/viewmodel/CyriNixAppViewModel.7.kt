package tech.cyrinix.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import tech.cyrinix.app.core.database.CyriNixRepository
import tech.cyrinix.app.core.network.PlatformAnnouncementItem
import tech.cyrinix.app.core.network.PlatformApiResult
import tech.cyrinix.app.core.network.PlatformBootstrapResponse
import tech.cyrinix.app.core.network.PlatformFailureCategory
import tech.cyrinix.app.core.network.CyriNixPlatformApiClient
import tech.cyrinix.app.core.network.SyncDeviceMetadataPayload
import tech.cyrinix.app.core.providers.StreamProviderEngine
import tech.cyrinix.app.integrations.SystemIntegrationController

class CyriNixAppViewModel(
    val repository: CyriNixRepository,
    private val systemIntegrations: SystemIntegrationController,
    val platformApiClient: CyriNixPlatformApiClient,
    val platformName: String,
    val appVersionName: String,
    private val autoLoadInitialCatalogs: Boolean
) : ViewModel() {

    private val _platformAnnouncements = MutableStateFlow<List<PlatformAnnouncementItem>>(emptyList())
    private val _selectedAnnouncement = MutableStateFlow<PlatformAnnouncementItem?>(null)

    // Announcements already reported as viewed during this session
    private val viewedAnnouncementIdsInSession = mutableSetOf<String>()
    private val _latestReleaseNotes = MutableStateFlow<String?>(null)
    private val _cloudSyncError = MutableStateFlow<String?>(null)

    private fun applyBootstrapConfiguration(bootstrap: PlatformBootstrapResponse) {
        val dismissedIds = repository.dismissedAnnouncementIds.value
        val readIds = repository.readAnnouncementIds.value

        // An announcement is hidden if either the server or the local repository marks it
        // dismissed. The read flag is ORed, so a locally read item stays read even if the server
        // still says unread.
        val filteredAnnouncements = bootstrap.announcements
            .filterNot { it.isDismissed || it.id in dismissedIds }
            .map { announcement ->
                announcement.copy(isRead = announcement.isRead || announcement.id in readIds)
            }
        _platformAnnouncements.value = filteredAnnouncements
        // Blank release notes become null, so consumers only need a null check.
        _latestReleaseNotes.value = bootstrap.application.releaseNotes.ifBlank { null }

        if (autoLoadInitialCatalogs) {
            // The token and device id are read once here, and every view report launched below
            // uses them. The token may be null and is passed through unchanged.
            val sessionToken = repository.cloudAuthToken.value
            val deviceId = repository.getOrCreateDeviceId(platformName)
            filteredAnnouncements.forEach { announcement ->
                if (!announcement.isViewed && viewedAnnouncementIdsInSession.add(announcement.id)) {
                    viewModelScope.launch {
                        platformApiClient.recordAnnouncementInteraction(
                            sessionToken = sessionToken,
                            announcementId = announcement.id,
                            interactionType = "view",
                            platformName = platformName,
                            appVersionName = appVersionName,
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
            incomingOverrides = remoteOverrides,
            providerVersion = bootstrap.providers.version
        )
    }

    fun openAnnouncementDetails(announcement: PlatformAnnouncementItem) {
        systemIntegrations.impactLight()
        markAnnouncementRead(announcement.id)
        // The opened item is stored already marked read and viewed. markAnnouncementRead only
        // patches a selection that was already set to this id.
        _selectedAnnouncement.value = announcement.copy(isRead = true, isViewed = true)
    }

    fun closeAnnouncementDetails() {
        _selectedAnnouncement.value = null
    }

    fun markAnnouncementRead(announcementId: String) {
        // A blank id is ignored completely. Nothing is persisted, the lists are left as they are,
        // and nothing is reported.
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
        // Local state and the repository are updated whatever the backend state is. Only the
        // server report is conditional.
        if (autoLoadInitialCatalogs && isBackendReady) {
            val sessionToken = repository.cloudAuthToken.value
            val deviceId = repository.getOrCreateDeviceId(platformName)
            // The token and device id are captured before the launch, so the report uses the
            // values current when the item was marked.
            viewModelScope.launch {
                platformApiClient.recordAnnouncementInteraction(
                    sessionToken = sessionToken,
                    announcementId = announcementId,
                    interactionType = "read",
                    platformName = platformName,
                    appVersionName = appVersionName,
                    deviceId = deviceId
                )
            }
        }
    }

    fun dismissAnnouncement(announcementId: String) {
        if (announcementId.isBlank()) return
        systemIntegrations.impactLight()
        repository.dismissAnnouncement(announcementId)
        // Removing the item here and closing its detail view keeps the UI consistent with the
        // persisted dismissal.
        _platformAnnouncements.value = _platformAnnouncements.value.filterNot { it.id == announcementId }
        if (_selectedAnnouncement.value?.id == announcementId) {
            _selectedAnnouncement.value = null
        }
        if (autoLoadInitialCatalogs && isBackendReady) {
            val sessionToken = repository.cloudAuthToken.value
            val deviceId = repository.getOrCreateDeviceId(platformName)
            viewModelScope.launch {
                platformApiClient.recordAnnouncementInteraction(
                    sessionToken = sessionToken,
                    announcementId = announcementId,
                    interactionType = "dismiss",
                    platformName = platformName,
                    appVersionName = appVersionName,
                    deviceId = deviceId
                )
            }
        }
    }

    fun refreshPlatformBootstrap() {
        connectAndInitializeBackend(forceRefresh = true)
    }

    private fun registerCurrentDevice() {
        // Without a session token, no device registration is attempted.
        val sessionToken = repository.cloudAuthToken.value ?: return
        viewModelScope.launch {
            val deviceId = repository.getOrCreateDeviceId(platformName)
            // For example, a platformName of "android" gives "CyriNix Android".
            val displayName = "CyriNix ${platformName.replaceFirstChar { char ->
                char.uppercase()
            }}"
            val result = platformApiClient.registerDeviceResult(
                sessionToken = sessionToken,
                payload = SyncDeviceMetadataPayload(
                    deviceId = deviceId,
                    deviceName = displayName,
                    platformName = platformName,
                    appVersion = appVersionName
                )
            )
            // Success leaves any earlier _cloudSyncError in place. UNAUTHORIZED goes to the
            // backend failure handler instead of being shown as a sync error.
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
}
