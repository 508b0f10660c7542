/*
 * Holds the app's user state as StateFlows in memory and mirrors most of it into a
 * PersistentKeyValueStore so it survives restarts. At construction, loadFromDisk fills every flow
 * from the store, falling back to built-in defaults when a key is missing, blank or fails to
 * decode. After that, each mutator writes the in-memory flow first and then persists the new
 * value, either directly or through a save helper that encodes the list as JSON. Watchlist and
 * Continue Watching removals leave deletion tombstones, which are dropped again when the item is
 * re-added or when reconcileCloudSyncData replaces local lists with remote ones. Screen state such
 * as the selected tab, the open detail item, the playback request and the watchlist sheet lives
 * only in memory.
 */
package tech.cyrinix.app.core.database

import kotlin.math.max
import kotlin.random.Random
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Clock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import tech.cyrinix.app.core.models.AudioMode
import tech.cyrinix.app.core.models.ContinueWatchingEntry
import tech.cyrinix.app.core.models.MediaContentType
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.core.models.PlaybackLaunchRequest
import tech.cyrinix.app.core.models.CyriNixTab

/**
 * Single owner of the flows below: readers observe them through the read-only StateFlow views, and
 * all writes go through this class's methods so that memory and store stay in step.
 */
class CyriNixRepository(
    private val store: PersistentKeyValueStore = createPlatformKeyValueStore(),
) {
    /**
     * ignoreUnknownKeys lets stored JSON that carries extra fields still decode, and
     * encodeDefaults writes default-valued properties, so saved records hold every field.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Not persisted: every new instance starts on HOME whatever tab was open before.
     */
    private val _selectedTab = MutableStateFlow(CyriNixTab.HOME)
    val selectedTab: StateFlow<CyriNixTab> = _selectedTab.asStateFlow()

    private val _watchlist = MutableStateFlow<List<MediaItem>>(emptyList())
    val watchlist: StateFlow<List<MediaItem>> = _watchlist.asStateFlow()

    private val _continueWatching = MutableStateFlow<List<ContinueWatchingEntry>>(emptyList())
    val continueWatching: StateFlow<List<ContinueWatchingEntry>> = _continueWatching.asStateFlow()

    private val _searchHistory = MutableStateFlow<List<String>>(emptyList())
    val searchHistory: StateFlow<List<String>> = _searchHistory.asStateFlow()

    /**
     * Fallback server name, used both at construction and in loadFromDisk when the stored value is
     * missing or blank.
     */
    private val _preferredServerName = MutableStateFlow("VidFast 4K VC")
    val preferredServerName: StateFlow<String> = _preferredServerName.asStateFlow()

    private val _preferredAudioMode = MutableStateFlow(AudioMode.SUB)
    val preferredAudioMode: StateFlow<AudioMode> = _preferredAudioMode.asStateFlow()

    private val _isAdultVerified = MutableStateFlow(false)
    val isAdultVerified: StateFlow<Boolean> = _isAdultVerified.asStateFlow()

    private val _isHeroTrailerMuted = MutableStateFlow(true)
    val isHeroTrailerMuted: StateFlow<Boolean> = _isHeroTrailerMuted.asStateFlow()

    /**
     * At most one of the detail item and the playback request is meant to be active: openDetails
     * clears the request and startPlayback clears the detail item.
     */
    private val _activeDetailItem = MutableStateFlow<MediaItem?>(null)
    val activeDetailItem: StateFlow<MediaItem?> = _activeDetailItem.asStateFlow()

    private val _activePlaybackRequest = MutableStateFlow<PlaybackLaunchRequest?>(null)
    val activePlaybackRequest: StateFlow<PlaybackLaunchRequest?> = _activePlaybackRequest.asStateFlow()

    private val _showWatchlistSheet = MutableStateFlow(false)
    val showWatchlistSheet: StateFlow<Boolean> = _showWatchlistSheet.asStateFlow()

    /**
     * Cloud account fields are set together by saveCloudSession and reset together by
     * clearCloudSession; a null token is the signed-out state.
     */
    private val _cloudAuthToken = MutableStateFlow<String?>(null)
    val cloudAuthToken: StateFlow<String?> = _cloudAuthToken.asStateFlow()

    private val _cloudAccountName = MutableStateFlow<String?>(null)
    val cloudAccountName: StateFlow<String?> = _cloudAccountName.asStateFlow()

    private val _cloudAccountEmail = MutableStateFlow<String?>(null)
    val cloudAccountEmail: StateFlow<String?> = _cloudAccountEmail.asStateFlow()

    private val _cloudAccountRole = MutableStateFlow("user")
    val cloudAccountRole: StateFlow<String> = _cloudAccountRole.asStateFlow()

    private val _cloudAccountAvatar = MutableStateFlow<String?>(null)
    val cloudAccountAvatar: StateFlow<String?> = _cloudAccountAvatar.asStateFlow()

    private val _cloudAccountEmailVerified = MutableStateFlow(false)
    val cloudAccountEmailVerified: StateFlow<Boolean> = _cloudAccountEmailVerified.asStateFlow()

    private val _cloudAccountCreatedAt = MutableStateFlow<String?>(null)
    val cloudAccountCreatedAt: StateFlow<String?> = _cloudAccountCreatedAt.asStateFlow()

    private val _autoplayTrailers = MutableStateFlow(true)
    val autoplayTrailers: StateFlow<Boolean> = _autoplayTrailers.asStateFlow()

    private val _preferredQuality = MutableStateFlow("4K")
    val preferredQuality: StateFlow<String> = _preferredQuality.asStateFlow()

    // Language, subtitle, autoplay and UI preferences
    private val _preferredAudioLanguage = MutableStateFlow("original")
    val preferredAudioLanguage: StateFlow<String> = _preferredAudioLanguage.asStateFlow()
    private val _preferredSubtitleLanguage = MutableStateFlow("en")
    val preferredSubtitleLanguage: StateFlow<String> = _preferredSubtitleLanguage.asStateFlow()
    private val _defaultSubtitleEnabled = MutableStateFlow(false)
    val defaultSubtitleEnabled: StateFlow<Boolean> = _defaultSubtitleEnabled.asStateFlow()
    private val _subtitleSize = MutableStateFlow("medium")
    val subtitleSize: StateFlow<String> = _subtitleSize.asStateFlow()
    private val _subtitleAppearance = MutableStateFlow("semitransparent")
    val subtitleAppearance: StateFlow<String> = _subtitleAppearance.asStateFlow()
    private val _autoPlayNextEpisode = MutableStateFlow(true)
    val autoPlayNextEpisode: StateFlow<Boolean> = _autoPlayNextEpisode.asStateFlow()
    private val _autoSkipIntro = MutableStateFlow(true)
    val autoSkipIntro: StateFlow<Boolean> = _autoSkipIntro.asStateFlow()
    private val _rememberPlaybackPosition = MutableStateFlow(true)
    val rememberPlaybackPosition: StateFlow<Boolean> = _rememberPlaybackPosition.asStateFlow()
    private val _continueWatchingBehavior = MutableStateFlow("always")
    val continueWatchingBehavior: StateFlow<String> = _continueWatchingBehavior.asStateFlow()
    private val _themePreference = MutableStateFlow("amoled")
    val themePreference: StateFlow<String> = _themePreference.asStateFlow()
    private val _amoledTrueBlack = MutableStateFlow(true)
    val amoledTrueBlack: StateFlow<Boolean> = _amoledTrueBlack.asStateFlow()
    private val _uiAnimationsEnabled = MutableStateFlow(true)
    val uiAnimationsEnabled: StateFlow<Boolean> = _uiAnimationsEnabled.asStateFlow()
    private val _preferredContentLanguage = MutableStateFlow("en")
    val preferredContentLanguage: StateFlow<String> = _preferredContentLanguage.asStateFlow()
    private val _posterDensity = MutableStateFlow("comfortable")
    val posterDensity: StateFlow<String> = _posterDensity.asStateFlow()

    /**
     * Zero means no sync has been recorded; reconcileCloudSyncData only ever replaces it with a
     * positive value.
     */
    private val _lastCloudSyncEpochMs = MutableStateFlow(0L)
    val lastCloudSyncEpochMs: StateFlow<Long> = _lastCloudSyncEpochMs.asStateFlow()

    /**
     * Deletion records for watchlist items, kept at most one per media id and removed again when
     * that id is re-added.
     */
    private val _watchlistTombstones = MutableStateFlow<List<WatchlistDeletionTombstone>>(emptyList())
    val watchlistTombstones: StateFlow<List<WatchlistDeletionTombstone>> = _watchlistTombstones.asStateFlow()

    private val _continueWatchingTombstones = MutableStateFlow<List<ContinueWatchingDeletionTombstone>>(emptyList())
    val continueWatchingTombstones: StateFlow<List<ContinueWatchingDeletionTombstone>> = _continueWatchingTombstones.asStateFlow()

    /**
     * Held as sets so repeated dismissals or reads of one id collapse; they are stored as JSON
     * lists and turned back into sets on load.
     */
    private val _dismissedAnnouncementIds = MutableStateFlow<Set<String>>(emptySet())
    val dismissedAnnouncementIds: StateFlow<Set<String>> = _dismissedAnnouncementIds.asStateFlow()

    private val _readAnnouncementIds = MutableStateFlow<Set<String>>(emptySet())
    val readAnnouncementIds: StateFlow<Set<String>> = _readAnnouncementIds.asStateFlow()

    /**
     * Runs after all property initializers above, so each flow already holds its default when
     * loadFromDisk overwrites it.
     */
    init {
        loadFromDisk()
    }

    /** Continue Watching entries without hentai or explicitly adult-flagged items. */
    val mainstreamContinueWatching: List<ContinueWatchingEntry>
        get() = _continueWatching.value.filter {
            // Recomputed on every read from the current value rather than exposed as a flow, so
            // callers must read it again to see changes; an entry is dropped when its type is
            // HENTAI or its adult flag is true, and kept when adult is false or null.
            it.media.resolvedContentType != MediaContentType.HENTAI && it.media.adult != true
        }

    /**
     * Every JSON list follows the same path: a missing key or a decode failure leaves the flow's
     * default untouched rather than clearing it or throwing.
     */
    private fun loadFromDisk() {
        // Clean up legacy keys
        store.remove(LEGACY_CONTINUE_KEY_V1)
        store.remove(CONTINUE_SEEDED_KEY)
        store.remove(CLOUD_BOOTSTRAP_CACHE_KEY)

        // A watchlist that fails to decode as a whole is ignored, keeping the empty default; the
        // raw string stays in the store until the next saveWatchlist overwrites it.
        store.getString(WATCHLIST_KEY)
            ?.let { runCatching { json.decodeFromString<List<MediaItem>>(it) }.getOrNull() }
            ?.let { _watchlist.value = it }

        // Sorted newest first on load so the list order matches the order recordProgress builds;
        // the 20-entry cap is not applied here, so a longer stored list loads in full.
        store.getString(CONTINUE_KEY)
            ?.let { runCatching { json.decodeFromString<List<ContinueWatchingEntry>>(it) }.getOrNull() }
            ?.let { entries ->
                _continueWatching.value = entries
                    .sortedByDescending { entry -> entry.updatedAtEpochMillis }
            }

        store.getString(SEARCH_HISTORY_KEY)
            ?.let { runCatching { json.decodeFromString<List<String>>(it) }.getOrNull() }
            ?.let { _searchHistory.value = it }

        // Blank server names are ignored so the default stays in place; the audio mode is handed
        // to AudioMode.fromRaw, which alone decides how unknown raw values map.
        store.getString(SERVER_KEY)?.takeIf { it.isNotBlank() }?.let { _preferredServerName.value = it }
        store.getString(AUDIO_KEY)?.let { _preferredAudioMode.value = AudioMode.fromRaw(it) }

        store.getString(WATCHLIST_TOMBSTONES_KEY)
            ?.let { runCatching { json.decodeFromString<List<WatchlistDeletionTombstone>>(it) }.getOrNull() }
            ?.let { _watchlistTombstones.value = it }

        store.getString(CONTINUE_TOMBSTONES_KEY)
            ?.let { runCatching { json.decodeFromString<List<ContinueWatchingDeletionTombstone>>(it) }.getOrNull() }
            ?.let { _continueWatchingTombstones.value = it }

        // Booleans come with explicit fallbacks that match each flow's initial value, so a missing
        // key behaves like a fresh install.
        _isAdultVerified.value = store.getBoolean(ADULT_VERIFIED_KEY, false)
        _isHeroTrailerMuted.value = store.getBoolean(HERO_MUTED_KEY, true)
        _autoplayTrailers.value = store.getBoolean(AUTOPLAY_TRAILERS_KEY, true)
        _preferredQuality.value = store.getString(PREFERRED_QUALITY_KEY)?.takeIf { it.isNotBlank() } ?: "4K"
        _preferredAudioLanguage.value = store.getString(PREFERRED_AUDIO_LANG_KEY)?.takeIf { it.isNotBlank() } ?: "original"
        _preferredSubtitleLanguage.value = store.getString(PREFERRED_SUBTITLE_LANG_KEY)?.takeIf { it.isNotBlank() } ?: "en"
        _defaultSubtitleEnabled.value = store.getBoolean(DEFAULT_SUBTITLE_ENABLED_KEY, false)
        _subtitleSize.value = store.getString(SUBTITLE_SIZE_KEY)?.takeIf { it.isNotBlank() } ?: "medium"
        _subtitleAppearance.value = store.getString(SUBTITLE_APPEARANCE_KEY)?.takeIf { it.isNotBlank() } ?: "semitransparent"
        _autoPlayNextEpisode.value = store.getBoolean(AUTOPLAY_NEXT_EP_KEY, true)
        _autoSkipIntro.value = store.getBoolean(AUTOSKIP_INTRO_KEY, true)
        _rememberPlaybackPosition.value = store.getBoolean(REMEMBER_POSITION_KEY, true)
        _continueWatchingBehavior.value = store.getString(CONTINUE_BEHAVIOR_KEY)?.takeIf { it.isNotBlank() } ?: "always"
        _themePreference.value = store.getString(THEME_PREFERENCE_KEY)?.takeIf { it.isNotBlank() } ?: "amoled"
        _amoledTrueBlack.value = store.getBoolean(AMOLED_TRUE_BLACK_KEY, true)
        _uiAnimationsEnabled.value = store.getBoolean(UI_ANIMATIONS_KEY, true)
        _preferredContentLanguage.value = store.getString(CONTENT_LANGUAGE_KEY)?.takeIf { it.isNotBlank() } ?: "en"
        _posterDensity.value = store.getString(POSTER_DENSITY_KEY)?.takeIf { it.isNotBlank() } ?: "comfortable"
        // Optional account strings turn blank into null, so a blank name, email or avatar saved by
        // saveCloudSession reads back as absent after a restart.
        _cloudAuthToken.value = store.getString(CLOUD_AUTH_TOKEN_KEY)?.takeIf { it.isNotBlank() }
        _cloudAccountName.value = store.getString(CLOUD_ACCOUNT_NAME_KEY)?.takeIf { it.isNotBlank() }
        _cloudAccountEmail.value = store.getString(CLOUD_ACCOUNT_EMAIL_KEY)?.takeIf { it.isNotBlank() }
        _cloudAccountRole.value = store.getString(CLOUD_ACCOUNT_ROLE_KEY)?.takeIf { it.isNotBlank() } ?: "user"
        _cloudAccountAvatar.value = store.getString(CLOUD_ACCOUNT_AVATAR_KEY)?.takeIf { it.isNotBlank() }
        _cloudAccountEmailVerified.value = store.getBoolean(CLOUD_ACCOUNT_VERIFIED_KEY, false)
        _cloudAccountCreatedAt.value = store.getString(CLOUD_ACCOUNT_CREATED_KEY)?.takeIf { it.isNotBlank() }
        // Stored as a string; a value that does not parse as a Long falls back to 0, meaning never
        // synced.
        _lastCloudSyncEpochMs.value = store.getString(CLOUD_LAST_SYNC_KEY)?.toLongOrNull() ?: 0L

        // Decoded as a list and converted to a set, so duplicate ids in storage collapse to one.
        store.getString(DISMISSED_ANNOUNCEMENTS_KEY)
            ?.let { runCatching { json.decodeFromString<List<String>>(it) }.getOrNull() }
            ?.let { ids -> _dismissedAnnouncementIds.value = ids.toSet() }

        store.getString(READ_ANNOUNCEMENTS_KEY)
            ?.let { runCatching { json.decodeFromString<List<String>>(it) }.getOrNull() }
            ?.let { ids -> _readAnnouncementIds.value = ids.toSet() }
    }

    /**
     * Generates an id once and returns the stored one on every later call; a stored value that is
     * blank after trimming counts as missing and is replaced.
     */
    fun getOrCreateDeviceId(platformName: String): String {
        val existing = store.getString(CLOUD_DEVICE_ID_KEY)?.trim()
        if (!existing.isNullOrEmpty()) return existing

        // 16 random bytes, each masked to 0..255 and padded to two hex digits, give exactly 32
        // lowercase hex characters.
        val random = Random.nextBytes(16).joinToString("") { it.toInt().and(0xff).toString(16).padStart(2, '0') }
        // The 32 characters are cut at 8, 12, 16 and 20 into groups of 8-4-4-4-12, so platformName
        // P yields P-xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx.
        val generated = "$platformName-${random.substring(0, 8)}-${random.substring(8, 12)}-${random.substring(12, 16)}-${random.substring(16, 20)}-${random.substring(20, 32)}"
        store.putString(CLOUD_DEVICE_ID_KEY, generated)
        return generated
    }

    /**
     * All five save helpers swallow encoding and store errors through runCatching, so a failed
     * write leaves the in-memory flow updated but the store holding the old value.
     */
    private fun saveWatchlist() {
        runCatching { store.putString(WATCHLIST_KEY, json.encodeToString(_watchlist.value)) }
    }

    private fun saveWatchlistTombstones() {
        runCatching { store.putString(WATCHLIST_TOMBSTONES_KEY, json.encodeToString(_watchlistTombstones.value)) }
    }

    private fun saveContinueWatching() {
        runCatching { store.putString(CONTINUE_KEY, json.encodeToString(_continueWatching.value)) }
    }

    private fun saveContinueTombstones() {
        runCatching { store.putString(CONTINUE_TOMBSTONES_KEY, json.encodeToString(_continueWatchingTombstones.value)) }
    }

    private fun saveSearchHistory() {
        runCatching { store.putString(SEARCH_HISTORY_KEY, json.encodeToString(_searchHistory.value)) }
    }

    fun selectTab(tab: CyriNixTab) {
        _selectedTab.value = tab
    }

    /**
     * Flips the current value and persists the result, so two calls in a row return to the
     * starting state.
     */
    fun toggleHeroTrailerMute() {
        val muted = !_isHeroTrailerMuted.value
        _isHeroTrailerMuted.value = muted
        store.putBoolean(HERO_MUTED_KEY, muted)
    }

    /**
     * Delegates to toggleHeroTrailerMute, so both names behave identically.
     */
    fun toggleHeroTrailerMuted() {
        toggleHeroTrailerMute()
    }

    fun setHeroTrailerMuted(muted: Boolean) {
        _isHeroTrailerMuted.value = muted
        store.putBoolean(HERO_MUTED_KEY, muted)
    }

    fun setWatchlistSheetVisible(visible: Boolean) {
        _showWatchlistSheet.value = visible
    }

    /**
     * Clearing the playback request first means opening details while something plays closes that
     * playback request.
     */
    fun openDetails(item: MediaItem) {
        _activePlaybackRequest.value = null
        _activeDetailItem.value = item
    }

    fun closeDetails() {
        _activeDetailItem.value = null
    }

    /**
     * Looks up saved progress, may record a fresh progress entry, then publishes a
     * PlaybackLaunchRequest; the detail item and watchlist sheet are closed in between so only
     * playback is active.
     */
    fun startPlayback(item: MediaItem, season: Int = 1, episode: Int = 1, audioMode: AudioMode? = null) {
        // Resume from saved progress when the Remember playback position preference is on.
        val saved = _continueWatching.value.firstOrNull { entry ->
            entry.media.id == item.id &&
                entry.season == season && entry.episode == episode
        }
        // The resume point comes from an entry only when media id, season and episode all match;
        // because recordProgress keeps one entry per media id, an entry saved for another episode
        // gives a resume point of 0.
        val resumeAt = if (_rememberPlaybackPosition.value && saved != null) saved.elapsedSeconds else 0.0
        val resumeMode = audioMode ?: _preferredAudioMode.value
        _activeDetailItem.value = null
        _showWatchlistSheet.value = false

        // Touching the entry moves this title to the front of Continue Watching as soon as
        // playback starts; with remember-position off or behavior "off" nothing is written.
        if (_rememberPlaybackPosition.value && _continueWatchingBehavior.value != "off") {
            // Elapsed is raised to at least 120 seconds, so a fresh start (resumeAt 0) is saved as
            // 120 while the request below still resumes at 0; duration reuses the saved one or
            // 1800 seconds, and recordProgress then applies its own minimums.
            recordProgress(
                item = item,
                season = season,
                episode = episode,
                elapsedSeconds = max(resumeAt, 120.0),
                durationSeconds = saved?.durationSeconds ?: 1800.0,
            )
        }

        // resumeSeconds uses the unadjusted resume point, not the value just recorded; the audio
        // mode is the explicit argument if given, else the preferred mode.
        _activePlaybackRequest.value = PlaybackLaunchRequest(
            media = item,
            season = season,
            episode = episode,
            audioMode = resumeMode,
            resumeSeconds = resumeAt,
        )
    }

    fun closePlayback() {
        _activePlaybackRequest.value = null
    }

    fun isInWatchlist(item: MediaItem): Boolean = _watchlist.value.any { it.id == item.id }

    /**
     * Returns the membership after the call: true when the item was just added, false when it was
     * just removed.
     */
    fun toggleWatchlist(item: MediaItem): Boolean {
        val current = _watchlist.value.toMutableList()
        val existingIndex = current.indexOfFirst { it.id == item.id }
        // A removal leaves a tombstone so the deletion is kept on record until the next reconcile
        // clears tombstones.
        val nowInWatchlist = if (existingIndex >= 0) {
            val removed = current.removeAt(existingIndex)
            recordWatchlistTombstone(removed)
            false
        } else {
            // New items go to the front, so the watchlist is ordered most recently added first.
            current.add(0, item)
            // Re-adding cancels any pending tombstone for the id, so a remove followed by an add
            // leaves only the addition on record.
            _watchlistTombstones.value = _watchlistTombstones.value.filterNot { it.mediaId == item.id }
            saveWatchlistTombstones()
            true
        }
        _watchlist.value = current
        saveWatchlist()
        return nowInWatchlist
    }

    /**
     * Removes every entry with the id, recording one tombstone per removed entry; an id not in the
     * list changes nothing but still rewrites the stored watchlist.
     */
    fun removeFromWatchlist(mediaId: Int) {
        val removed = _watchlist.value.filter { it.id == mediaId }
        removed.forEach { recordWatchlistTombstone(it) }
        _watchlist.value = _watchlist.value.filterNot { it.id == mediaId }
        saveWatchlist()
    }

    /**
     * Replaces any older tombstone for the same id, so each media id has at most one, stamped with
     * the latest deletion time and appended at the end.
     */
    private fun recordWatchlistTombstone(item: MediaItem) {
        val nowMs = Clock.System.now().toEpochMilliseconds()
        val current = _watchlistTombstones.value.filterNot { it.mediaId == item.id }.toMutableList()
        current.add(
            WatchlistDeletionTombstone(
                mediaId = item.id,
                mediaType = item.resolvedContentType.rawValue,
                title = item.displayTitle,
                deletedAtEpochMs = nowMs,
            )
        )
        _watchlistTombstones.value = current
        saveWatchlistTombstones()
    }

    /**
     * Keeps one entry per media id: any earlier entry for the item, whatever its season or
     * episode, is replaced by the new one at the front.
     */
    fun recordProgress(
        item: MediaItem,
        season: Int = 1,
        episode: Int = 1,
        elapsedSeconds: Double = 180.0,
        durationSeconds: Double = 1440.0,
    ): ContinueWatchingEntry {
        val current = _continueWatching.value.filterNot { it.media.id == item.id }.toMutableList()
        // Values are clamped to minimums: season and episode to 1, elapsed to 30 seconds and
        // duration to 600, so recordProgress(item, 0, 0, 5.0, 60.0) stores season 1, episode 1,
        // 30.0 and 600.0.
        val entry = ContinueWatchingEntry(
            media = item,
            season = max(1, season),
            episode = max(1, episode),
            elapsedSeconds = max(30.0, elapsedSeconds),
            durationSeconds = max(600.0, durationSeconds),
            updatedAtEpochMillis = Clock.System.now().toEpochMilliseconds(),
        )
        // Prepending keeps the list newest first, the same order loadFromDisk and
        // reconcileCloudSyncData produce.
        current.add(0, entry)
        // Capped at 20 entries; the oldest entries beyond that are dropped without leaving
        // tombstones.
        _continueWatching.value = current.take(20)
        // Recording progress again clears any Continue Watching tombstone for the media id,
        // whatever season or episode it named.
        _continueWatchingTombstones.value = _continueWatchingTombstones.value.filterNot { it.mediaId == item.id }
        saveContinueTombstones()
        saveContinueWatching()
        return entry
    }

    /**
     * Writes one tombstone per removed entry before dropping the entries; when nothing matches, no
     * tombstone is made but the list is still saved.
     */
    fun removeContinueWatching(mediaId: Int) {
        val nowMs = Clock.System.now().toEpochMilliseconds()
        val removed = _continueWatching.value.filter { it.media.id == mediaId }
        // Any older tombstones for the same media id are replaced by the new set, so tombstones
        // for a title reflect only the latest removal.
        if (removed.isNotEmpty()) {
            val updated = _continueWatchingTombstones.value.filterNot { it.mediaId == mediaId }.toMutableList()
            removed.forEach { entry ->
                val contentType = entry.media.resolvedContentType.rawValue
                // The key joins type, id, season and episode, so an entry with raw type T, id 42,
                // season 2 and episode 3 gets "T:42:s2:e3".
                updated.add(
                    ContinueWatchingDeletionTombstone(
                        contentKey = "$contentType:${entry.media.id}:s${entry.season}:e${entry.episode}",
                        mediaId = entry.media.id,
                        mediaType = contentType,
                        title = entry.media.displayTitle,
                        seasonNumber = entry.season,
                        episodeNumber = entry.episode,
                        deletedAtEpochMs = nowMs,
                    )
                )
            }
            _continueWatchingTombstones.value = updated
            saveContinueTombstones()
        }
        // The flow is updated after the tombstones, so an observer that sees the entry gone also
        // finds its tombstone already in place.
        _continueWatching.value = _continueWatching.value.filterNot { it.media.id == mediaId }
        saveContinueWatching()
    }

    /**
     * Goes one media id at a time through removeContinueWatching, so each entry gets a tombstone,
     * with one store write per id rather than a single batch write.
     */
    fun clearAllContinueWatching() {
        _continueWatching.value.map { it.media.id }.distinct().forEach { removeContinueWatching(it) }
    }

    /**
     * Keeps a most-recent-first, case-insensitive unique history: "  Dune " is trimmed to "Dune",
     * any existing "dune" is removed, and "Dune" is put at the front.
     */
    fun recordSearchQuery(query: String) {
        val clean = query.trim()
        // Queries shorter than two characters after trimming are ignored, including empty and
        // whitespace-only input.
        if (clean.length < 2) return
        val current = _searchHistory.value
            .filterNot { it.equals(clean, ignoreCase = true) }
            .toMutableList()
        current.add(0, clean)
        // Only the 10 most recent queries are kept.
        _searchHistory.value = current.take(10)
        saveSearchHistory()
    }

    fun clearSearchHistory() {
        _searchHistory.value = emptyList()
        saveSearchHistory()
    }

    fun setPreferredServer(name: String) {
        _preferredServerName.value = name
        store.putString(SERVER_KEY, name)
    }

    fun setPreferredAudio(mode: AudioMode) {
        _preferredAudioMode.value = mode
        store.putString(AUDIO_KEY, mode.rawValue)
    }

    fun confirmAdultAccess() {
        _isAdultVerified.value = true
        store.putBoolean(ADULT_VERIFIED_KEY, true)
    }

    fun setAdultVerified(verified: Boolean) {
        _isAdultVerified.value = verified
        store.putBoolean(ADULT_VERIFIED_KEY, verified)
    }

    fun setAutoplayTrailers(enabled: Boolean) {
        _autoplayTrailers.value = enabled
        store.putBoolean(AUTOPLAY_TRAILERS_KEY, enabled)
    }

    fun setPreferredQuality(quality: String) {
        _preferredQuality.value = quality
        store.putString(PREFERRED_QUALITY_KEY, quality)
    }

    /**
     * These setters store values as given, with no check against a set of allowed values; on the
     * next load a blank string falls back to the matching default.
     */
    fun setPreferredAudioLanguage(lang: String) { _preferredAudioLanguage.value = lang; store.putString(PREFERRED_AUDIO_LANG_KEY, lang) }
    fun setPreferredSubtitleLanguage(lang: String) { _preferredSubtitleLanguage.value = lang; store.putString(PREFERRED_SUBTITLE_LANG_KEY, lang) }
    fun setDefaultSubtitleEnabled(enabled: Boolean) { _defaultSubtitleEnabled.value = enabled; store.putBoolean(DEFAULT_SUBTITLE_ENABLED_KEY, enabled) }
    fun setSubtitleSize(size: String) { _subtitleSize.value = size; store.putString(SUBTITLE_SIZE_KEY, size) }
    fun setSubtitleAppearance(appearance: String) { _subtitleAppearance.value = appearance; store.putString(SUBTITLE_APPEARANCE_KEY, appearance) }
    fun setAutoPlayNextEpisode(enabled: Boolean) { _autoPlayNextEpisode.value = enabled; store.putBoolean(AUTOPLAY_NEXT_EP_KEY, enabled) }
    fun setAutoSkipIntro(enabled: Boolean) { _autoSkipIntro.value = enabled; store.putBoolean(AUTOSKIP_INTRO_KEY, enabled) }
    fun setRememberPlaybackPosition(enabled: Boolean) { _rememberPlaybackPosition.value = enabled; store.putBoolean(REMEMBER_POSITION_KEY, enabled) }
    fun setContinueWatchingBehavior(behavior: String) { _continueWatchingBehavior.value = behavior; store.putString(CONTINUE_BEHAVIOR_KEY, behavior) }
    fun setThemePreference(theme: String) { _themePreference.value = theme; store.putString(THEME_PREFERENCE_KEY, theme) }
    fun setAmoledTrueBlack(enabled: Boolean) { _amoledTrueBlack.value = enabled; store.putBoolean(AMOLED_TRUE_BLACK_KEY, enabled) }
    fun setUiAnimationsEnabled(enabled: Boolean) { _uiAnimationsEnabled.value = enabled; store.putBoolean(UI_ANIMATIONS_KEY, enabled) }
    fun setPreferredContentLanguage(lang: String) { _preferredContentLanguage.value = lang; store.putString(CONTENT_LANGUAGE_KEY, lang) }
    fun setPosterDensity(density: String) { _posterDensity.value = density; store.putString(POSTER_DENSITY_KEY, density) }

    /**
     * Blank ids are ignored; adding an id already in the set leaves the set unchanged, although
     * the list is written to the store again.
     */
    fun markAnnouncementRead(announcementId: String) {
        if (announcementId.isBlank()) return
        val updated = _readAnnouncementIds.value + announcementId
        _readAnnouncementIds.value = updated
        runCatching {
            store.putString(READ_ANNOUNCEMENTS_KEY, json.encodeToString(updated.toList()))
        }
    }

    /**
     * Dismissing also marks the announcement as read, so every dismissed id is in the read set
     * too.
     */
    fun dismissAnnouncement(announcementId: String) {
        if (announcementId.isBlank()) return
        markAnnouncementRead(announcementId)
        val updated = _dismissedAnnouncementIds.value + announcementId
        _dismissedAnnouncementIds.value = updated
        runCatching {
            store.putString(DISMISSED_ANNOUNCEMENTS_KEY, json.encodeToString(updated.toList()))
        }
    }

    /**
     * Sets all account flows first, then persists them; blank avatar or creation date values
     * remove their keys, so those fields read back as null on the next load.
     */
    fun saveCloudSession(
        token: String,
        name: String,
        email: String,
        role: String = "user",
        avatarUrl: String? = null,
        emailVerified: Boolean = false,
        createdAt: String? = null,
    ) {
        _cloudAuthToken.value = token
        _cloudAccountName.value = name
        _cloudAccountEmail.value = email
        _cloudAccountRole.value = role
        _cloudAccountAvatar.value = avatarUrl
        _cloudAccountEmailVerified.value = emailVerified
        _cloudAccountCreatedAt.value = createdAt
        store.putString(CLOUD_AUTH_TOKEN_KEY, token)
        store.putString(CLOUD_ACCOUNT_NAME_KEY, name)
        store.putString(CLOUD_ACCOUNT_EMAIL_KEY, email)
        store.putString(CLOUD_ACCOUNT_ROLE_KEY, role)
        // The in-memory avatar keeps the given value even when it is blank, while the store drops
        // the key, so the two differ until the next restart.
        if (!avatarUrl.isNullOrBlank()) store.putString(CLOUD_ACCOUNT_AVATAR_KEY, avatarUrl) else store.remove(CLOUD_ACCOUNT_AVATAR_KEY)
        store.putBoolean(CLOUD_ACCOUNT_VERIFIED_KEY, emailVerified)
        if (!createdAt.isNullOrBlank()) store.putString(CLOUD_ACCOUNT_CREATED_KEY, createdAt) else store.remove(CLOUD_ACCOUNT_CREATED_KEY)
    }

    /**
     * Resets each account flow to its initial default and deletes every account key; the device id
     * and last-sync time are kept.
     */
    fun clearCloudSession() {
        _cloudAuthToken.value = null
        _cloudAccountName.value = null
        _cloudAccountEmail.value = null
        _cloudAccountRole.value = "user"
        _cloudAccountAvatar.value = null
        _cloudAccountEmailVerified.value = false
        _cloudAccountCreatedAt.value = null
        store.remove(CLOUD_AUTH_TOKEN_KEY)
        store.remove(CLOUD_ACCOUNT_NAME_KEY)
        store.remove(CLOUD_ACCOUNT_EMAIL_KEY)
        store.remove(CLOUD_ACCOUNT_ROLE_KEY)
        store.remove(CLOUD_ACCOUNT_AVATAR_KEY)
        store.remove(CLOUD_ACCOUNT_VERIFIED_KEY)
        store.remove(CLOUD_ACCOUNT_CREATED_KEY)
    }

    /**
     * Replaces the local watchlist and Continue Watching with the remote lists rather than merging
     * them, and persists both.
     */
    fun reconcileCloudSyncData(
        remoteWatchlistItems: List<MediaItem>,
        remoteContinueEntries: List<ContinueWatchingEntry>,
        syncedAtEpochMs: Long,
        clearPendingTombstones: Boolean = true,
    ) {
        // distinctBy keeps the first item seen for each id, so the remote order decides which
        // duplicate is kept.
        _watchlist.value = remoteWatchlistItems.distinctBy { it.id }
        saveWatchlist()

        // Sorting before distinctBy keeps the newest entry per media id: entries for id 7 updated
        // at 100 and 300 leave only the one at 300; the result is then capped at 20.
        _continueWatching.value = remoteContinueEntries
            .sortedByDescending { entry -> entry.updatedAtEpochMillis }
            .distinctBy { it.media.id }
            .take(20)
        saveContinueWatching()

        // When set, both tombstone lists are emptied and their keys removed, rather than storing
        // empty lists.
        if (clearPendingTombstones) {
            _watchlistTombstones.value = emptyList()
            _continueWatchingTombstones.value = emptyList()
            store.remove(WATCHLIST_TOMBSTONES_KEY)
            store.remove(CONTINUE_TOMBSTONES_KEY)
        }

        // A non-positive timestamp leaves the last-sync time unchanged, both in memory and in the
        // store.
        if (syncedAtEpochMs > 0L) {
            _lastCloudSyncEpochMs.value = syncedAtEpochMs
            store.putString(CLOUD_LAST_SYNC_KEY, syncedAtEpochMs.toString())
        }
    }

    /**
     * Store keys carry a version suffix; changing one of these strings leaves data under the old
     * key unread, and only the three keys removed in loadFromDisk are cleaned up.
     */
    companion object {
        const val ADULT_VERIFIED_KEY = "cyrinix.native.adult.v1"
        const val HERO_MUTED_KEY = "cyrinix.native.hero.muted.v1"
        const val AUTOPLAY_TRAILERS_KEY = "cyrinix.native.autoplay.trailers.v1"
        const val PREFERRED_QUALITY_KEY = "cyrinix.native.quality.v1"
        const val PREFERRED_AUDIO_LANG_KEY = "cyrinix.native.audio.lang.v1"
        const val PREFERRED_SUBTITLE_LANG_KEY = "cyrinix.native.subtitle.lang.v1"
        const val DEFAULT_SUBTITLE_ENABLED_KEY = "cyrinix.native.subtitle.enabled.v1"
        const val SUBTITLE_SIZE_KEY = "cyrinix.native.subtitle.size.v1"
        const val SUBTITLE_APPEARANCE_KEY = "cyrinix.native.subtitle.appearance.v1"
        const val AUTOPLAY_NEXT_EP_KEY = "cyrinix.native.autoplay.next.v1"
        const val AUTOSKIP_INTRO_KEY = "cyrinix.native.autoskip.intro.v1"
        const val REMEMBER_POSITION_KEY = "cyrinix.native.remember.position.v1"
        const val CONTINUE_BEHAVIOR_KEY = "cyrinix.native.continue.behavior.v1"
        const val THEME_PREFERENCE_KEY = "cyrinix.native.theme.v1"
        const val AMOLED_TRUE_BLACK_KEY = "cyrinix.native.amoled.v1"
        const val UI_ANIMATIONS_KEY = "cyrinix.native.animations.v1"
        const val CONTENT_LANGUAGE_KEY = "cyrinix.native.content.lang.v1"
        const val POSTER_DENSITY_KEY = "cyrinix.native.poster.density.v1"
        const val WATCHLIST_KEY = "cyrinix.native.watchlist.v1"
        const val CONTINUE_KEY = "cyrinix.native.continue.v2"
        const val LEGACY_CONTINUE_KEY_V1 = "cyrinix.native.continue.v1"
        const val CONTINUE_SEEDED_KEY = "cyrinix.native.continue.seeded.v1"
        const val SEARCH_HISTORY_KEY = "cyrinix.native.search.history.v1"
        const val SERVER_KEY = "cyrinix.native.server.v2"
        const val AUDIO_KEY = "cyrinix.native.audio.v1"
        const val CLOUD_AUTH_TOKEN_KEY = "cyrinix.cloud.auth.token.v1"
        const val CLOUD_ACCOUNT_NAME_KEY = "cyrinix.cloud.account.name.v1"
        const val CLOUD_ACCOUNT_EMAIL_KEY = "cyrinix.cloud.account.email.v1"
        const val CLOUD_ACCOUNT_ROLE_KEY = "cyrinix.cloud.account.role.v1"
        const val CLOUD_ACCOUNT_AVATAR_KEY = "cyrinix.cloud.account.avatar.v1"
        const val CLOUD_ACCOUNT_VERIFIED_KEY = "cyrinix.cloud.account.verified.v1"
        const val CLOUD_ACCOUNT_CREATED_KEY = "cyrinix.cloud.account.created.v1"
        const val CLOUD_BOOTSTRAP_CACHE_KEY = "cyrinix.cloud.bootstrap.cache.v1"
        const val CLOUD_LAST_SYNC_KEY = "cyrinix.cloud.last.sync.v1"
        const val CLOUD_DEVICE_ID_KEY = "cyrinix.cloud.device.id.v1"
        const val WATCHLIST_TOMBSTONES_KEY = "cyrinix.native.watchlist.tombstones.v1"
        const val CONTINUE_TOMBSTONES_KEY = "cyrinix.native.continue.tombstones.v1"
        const val DISMISSED_ANNOUNCEMENTS_KEY = "cyrinix.cloud.announcements.dismissed.v1"
        const val READ_ANNOUNCEMENTS_KEY = "cyrinix.cloud.announcements.read.v1"
    }
}
