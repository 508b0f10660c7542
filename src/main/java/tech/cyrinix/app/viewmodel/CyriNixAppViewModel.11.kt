package tech.cyrinix.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import tech.cyrinix.app.core.database.CyriNixRepository
import tech.cyrinix.app.core.models.ContinueWatchingEntry
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.core.network.CloudSyncRequestPayload
import tech.cyrinix.app.core.network.PlatformApiResult
import tech.cyrinix.app.core.network.PlatformDeviceItem
import tech.cyrinix.app.core.network.PlatformFailureCategory
import tech.cyrinix.app.core.network.CyriNixPlatformApiClient
import tech.cyrinix.app.core.network.SyncDeviceMetadataPayload
import tech.cyrinix.app.core.network.SyncWatchProgressItemPayload
import tech.cyrinix.app.core.network.SyncWatchlistItemPayload

class CyriNixAppViewModel(
    val repository: CyriNixRepository,
    val platformApiClient: CyriNixPlatformApiClient,
    val platformName: String,
    val appVersionName: String,
) : ViewModel() {
    private val _cloudSyncStatusMessage = MutableStateFlow<String?>(null)
    private val _cloudSyncError = MutableStateFlow<String?>(null)
    private val _isCloudSyncBusy = MutableStateFlow(false)
    private val _registeredDevices = MutableStateFlow<List<PlatformDeviceItem>>(emptyList())

    fun refreshRegisteredDevices() {
        // With no token this returns silently and sets no error.
        val token = repository.cloudAuthToken.value ?: return
        viewModelScope.launch {
            when (val result = platformApiClient.fetchDevicesResult(token)) {
                is PlatformApiResult.Success -> {
                    // Replaces the whole device list with the server's answer.
                    _registeredDevices.value = result.data
                }
                is PlatformApiResult.Failure -> {
                    _cloudSyncError.value = result.message
                    // Here only an unauthorised response reaches the failure handler, unlike the
                    // wider set in cloud sync.
                    if (result.category == PlatformFailureCategory.UNAUTHORIZED) {
                        handleRuntimeBackendFailure(result)
                    }
                }
            }
        }
    }

    fun synchronizeWithCloud() {
        // Without a ready backend or a token, nothing is launched: the busy flag and error stay as
        // they were.
        if (!isBackendReady()) return
        val token = repository.cloudAuthToken.value ?: return
        viewModelScope.launch {
            // The busy flag is raised inside the coroutine. The finally block lowers it even on
            // exception or cancellation.
            _isCloudSyncBusy.value = true
            // Clears the previous error so a stale message is not shown during a new attempt.
            _cloudSyncError.value = null
            try {
                val nowMs = Clock.System.now().toEpochMilliseconds()
                // Every upsert is stamped with the time of this sync as both added and updated
                // time. A missing display year is sent as "2025".
                val localWatchlistUpserts = repository.watchlist.value.map { item ->
                    SyncWatchlistItemPayload(
                        mediaId = item.id,
                        mediaType = item.resolvedContentType.rawValue,
                        title = item.displayTitle,
                        posterPath = item.posterPath,
                        backdropPath = item.backdropPath,
                        releaseYear = item.displayYear ?: "2025",
                        voteAverage = item.ratingText,
                        addedAtEpochMs = nowMs,
                        updatedAtEpochMs = nowMs
                    )
                }

                // Watchlist deletions travel in the same list as upserts, with all three
                // timestamps set to the deletion time.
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

                // The content key has the form "<type>:<id>:s<season>:e<episode>". An entry counts
                // as completed at 90% progress or more. Elapsed and duration seconds are truncated
                // to whole seconds. The current global preferred server and audio mode are copied
                // into every item.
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

                // Deletions reuse the stored content key rather than rebuilding it. Progress is
                // zeroed, and deletedAtEpochMs marks the item as a removal.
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
                    token = token,
                    payload = CloudSyncRequestPayload(
                        device = SyncDeviceMetadataPayload(
                            deviceId = repository.getOrCreateDeviceId(platformName),
                            deviceName = "CyriNix ${platformName.replaceFirstChar { it.uppercase() }}",
                            platform = platformName,
                            appVersion = appVersionName
                        ),
                        watchlist = localWatchlist,
                        continueWatching = localContinueWatching,
                        preferences = localPreferences
                    )
                )
                when (response) {
                    is PlatformApiResult.Success -> {
                        val syncResult = response.data

                        // Remote items that carry a deletion time are dropped, so reconcile only
                        // receives live entries.
                        val activeRemoteWatchlist = syncResult.watchlist.filter { it.deletedAtEpochMs == null }
                        // A rating that does not parse as a number becomes 8.0.
                        val mergedMediaItems = activeRemoteWatchlist.map { payload ->
                            MediaItem(
                                id = payload.mediaId,
                                title = payload.title,
                                displayTitle = payload.title,
                                posterPath = payload.posterPath,
                                backdropPath = payload.backdropPath,
                                voteAverage = payload.voteAverage.toDoubleOrNull() ?: 8.0,
                                releaseYear = payload.releaseYear,
                                contentType = payload.mediaType
                            )
                        }

                        val activeRemoteContinueWatching = syncResult.continueWatching.filter { it.deletedAtEpochMs == null }
                        // Durations below 600 seconds are raised to 600. For example, a remote
                        // duration of 0 is stored as 600.0.
                        val mergedContinueWatching = activeRemoteContinueWatching.map { payload ->
                            ContinueWatchingEntry(
                                media = MediaItem(
                                    id = payload.mediaId,
                                    title = payload.title,
                                    displayTitle = payload.title,
                                    posterPath = payload.posterPath,
                                    backdropPath = payload.backdropPath,
                                    contentType = payload.mediaType
                                ),
                                season = payload.seasonNumber,
                                episode = payload.episodeNumber,
                                elapsedSeconds = payload.elapsedSeconds.toDouble(),
                                durationSeconds = payload.durationSeconds.toDouble().coerceAtLeast(600.0),
                                updatedAtEpochMillis = payload.updatedAtEpochMs
                            )
                        }

                        repository.reconcileCloudSyncData(
                            watchlist = mergedMediaItems,
                            continueWatching = mergedContinueWatching,
                            syncedAtEpochMs = syncResult.syncedAtEpochMs
                        )

                        // Remote preferences are applied after the library is reconciled, and only
                        // when the server returned some.
                        syncResult.preferences?.let { applyRemotePreferences(it) }

                        _cloudSyncError.value = null
                        _cloudSyncStatusMessage.value = "Cloud library synchronised."
                    }
                    is PlatformApiResult.Failure -> {
                        _cloudSyncError.value = response.message
                        // Only these four categories reach the backend failure handler. Any other
                        // failure just shows its message.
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
     * Backoff doubles per attempt and caps at 8000 ms: attempt 1 gives 1000, 2 gives 2000, 3 gives
     * 4000, and 4 or later gives 8000. Attempts of 0 or below also give 1000.
     */
    companion object {
        /** Exponential backoff per retry attempt (1-based). */
        fun retryBackoffMsForAttempt(attempt: Int): Long =
            (1000L * (1 shl (attempt - 1).coerceIn(0, 3))).coerceAtMost(8000L)

        /**
         * Strips surrounding whitespace and one leading "v", then compares dot-separated parts
         * numerically. Non-numeric parts count as 0 and missing parts are padded with 0, so "1.2"
         * equals "1.2.0" and "1.2.0-beta" equals "1.2". "v1.10" versus "1.9" is positive because
         * 10 > 9. The result is negative, zero or positive, like compareTo.
         */
        fun compareSemver(lhs: String, rhs: String): Int {
            val lhsParts = lhs.trim().removePrefix("v").split('.').map { it.toIntOrNull() ?: 0 }
            val rhsParts = rhs.trim().removePrefix("v").split('.').map { it.toIntOrNull() ?: 0 }
            val max = maxOf(lhsParts.size, rhsParts.size)
            for (i in 0 until max) {
                val l = lhsParts.getOrElse(i) { 0 }
                val r = rhsParts.getOrElse(i) { 0 }
                if (l != r) return l.compareTo(r)
            }
            return 0
        }
    }
}
