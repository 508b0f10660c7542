package tech.cyrinix.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import tech.cyrinix.app.core.database.CyriNixRepository
import tech.cyrinix.app.core.models.EpisodeItem
import tech.cyrinix.app.core.models.MediaContentType
import tech.cyrinix.app.core.models.MediaDetailBundle
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.core.network.CyriNixNetworkService
import tech.cyrinix.app.integrations.SystemIntegrationController

class CyriNixAppViewModel(
    val repository: CyriNixRepository,
    private val networkService: CyriNixNetworkService,
    private val systemIntegrations: SystemIntegrationController,
) : ViewModel() {

    /**
     * Eager sharing keeps the latest catalog in value even with no collectors.
     */
    val catalog: StateFlow<List<MediaItem>> =
        repository.catalog.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val selectedMediaId: StateFlow<Int?> =
        repository.selectedMediaId.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    private val _heroLogos = MutableStateFlow<Map<Int, String>>(emptyMap())

    private val _heroTrailers = MutableStateFlow<Map<Int, String>>(emptyMap())

    private fun prefetchHeroLogos(items: List<MediaItem>) {
        // Titles already cached are skipped. Only non-null results are stored, so a title with no
        // logo or trailer is fetched again on the next call.
        items.forEach { item ->
            if (!_heroLogos.value.containsKey(item.id)) {
                viewModelScope.launch {
                    val logo = networkService.fetchLogoURL(item)
                    if (logo != null) {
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

    private val _searchQuery = MutableStateFlow("")
    private val _searchResults = MutableStateFlow<List<MediaItem>>(emptyList())
    private val _isSearching = MutableStateFlow(false)
    private val _searchError = MutableStateFlow<String?>(null)
    private var searchJob: Job? = null

    /**
     * Null when nothing is selected or the selected id is not in the catalog.
     */
    private val selectedMediaItem: StateFlow<MediaItem?> = combine(
        catalog,
        selectedMediaId,
    ) { items, id ->
        items.firstOrNull { it.id == id }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val _selectedDetailBundle = MutableStateFlow<MediaDetailBundle?>(null)
    private val _selectedSeasonNumber = MutableStateFlow(1)
    private val _seasonEpisodes = MutableStateFlow<List<EpisodeItem>>(emptyList())
    private val _resolvedAnimeIds = MutableStateFlow<Pair<Int?, Int?>>(Pair(null, null))
    private val _isDetailLoading = MutableStateFlow(false)
    private val _detailError = MutableStateFlow<String?>(null)

    fun updateSearchQuery(query: String) {
        if (!isBackendReady()) return
        _searchQuery.value = query
        // Cancelling the previous job means only the latest query can write results, and a cancel
        // during the delay below stops that request before it is sent.
        searchJob?.cancel()
        val cleaned = query.trim()
        _searchError.value = null
        // A blank or whitespace-only query clears the results and never hits the network.
        if (cleaned.isEmpty()) {
            _searchResults.value = emptyList()
            _isSearching.value = false
            return
        }
        searchJob = viewModelScope.launch {
            _isSearching.value = true
            // Debounce keystrokes before querying the catalog.
            delay(280)
            try {
                val results = networkService.searchCatalog(cleaned, repository.isAdultVerified.value)
                _searchResults.value = results
                // Only queries that returned at least one result are saved to search history.
                if (results.isNotEmpty()) {
                    repository.recordSearchQuery(cleaned)
                }
                emitTelemetryEvent(
                    eventType = "search_performed",
                    category = "discovery",
                    title = cleaned,
                )
            } catch (error: Throwable) {
                // A failed search shows no stale results; the error text falls back to a fixed
                // message when the exception has none.
                _searchResults.value = emptyList()
                _searchError.value = error.message ?: "Search request failed."
                probeRuntimeBackendHealth()
            } finally {
                _isSearching.value = false
            }
        }
    }

    fun openMediaDetails(item: MediaItem) {
        if (!isBackendReady()) return
        systemIntegrations.impactLight()
        systemIntegrations.indexMediaItem(item)
        repository.openDetails(item)
        // Clear the previous title's bundle, episodes, anime ids and error before fetching, so the
        // screen never mixes data from two titles.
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
            itemId = item.id,
            contentType = item.resolvedContentType.rawValue,
            title = item.displayTitle,
        )

        viewModelScope.launch {
            try {
                val bundle = networkService.fetchDetails(item)
                _selectedDetailBundle.value = bundle
                _seasonEpisodes.value = bundle.episodes
                // Start on the first valid season the details report, or season 1 when there are
                // none.
                _selectedSeasonNumber.value = bundle.details?.validSeasons?.firstOrNull()?.seasonNumber ?: 1

                // External anime ids are looked up only for anime, and only after details loaded.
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

    fun selectSeason(seasonNumber: Int) {
        if (!isBackendReady()) return
        // Without a selected title there is nothing to load episodes for.
        val item = selectedMediaItem.value ?: return
        systemIntegrations.selectionChanged()
        _selectedSeasonNumber.value = seasonNumber
        _detailError.value = null
        viewModelScope.launch {
            try {
                _seasonEpisodes.value = networkService.fetchSeasonEpisodes(item.id, seasonNumber)
            } catch (error: Throwable) {
                // On failure the list is emptied rather than left showing another season's
                // episodes.
                _seasonEpisodes.value = emptyList()
                _detailError.value = error.message ?: "Unable to load episodes for Season $seasonNumber."
                probeRuntimeBackendHealth()
            }
        }
    }

    fun closeMediaDetails() {
        repository.closeDetails()
        _selectedDetailBundle.value = null
        _detailError.value = null
    }

}
