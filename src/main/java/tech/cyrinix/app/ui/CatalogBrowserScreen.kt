/*
 * Picks the tab's flows from the view model (movies, series, else anime) and lays out one lazy
 * column. The column shows one of three things: the error item, the skeleton, or the full catalog.
 * All of this depends on the state of the first page. The lists come from the view model's state
 * flows, so a new page or filter recomposes the column. onCatalogSortSelected applies a sort by
 * handing the tab's current genre to updateCatalogFilter along with the option.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import tech.cyrinix.app.core.models.CyriNixTab
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.viewmodel.CatalogSortOption
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel
import tech.cyrinix.app.viewmodel.GenreFilterPill

/**
 * Catalog of the Movies, TV Shows or Anime tab: the skeleton while the first page loads, the error
 * with Retry when it fails, else the hero of the first four titles, the sort and genre filters,
 * the Top 10 strip, the grid and "load more". Opening a tab with no titles loads its first page.
 */
@Composable
internal fun CatalogBrowserScreen(
    viewModel: CyriNixAppViewModel,
    tab: CyriNixTab,
    columnsCount: Int,
    heroLogos: Map<Int, String?>,
    heroTrailers: Map<Int, String?>,
    isHeroMuted: Boolean,
    autoplayTrailers: Boolean,
    isOverlayOpen: Boolean,
    watchlist: List<MediaItem>,
) {
    val title = tab.label
    // Every tab other than MOVIES and TV_SHOWS reads the anime flows; the same three-way choice
    // repeats for loading, error and sort.
    val catalogItems = when (tab) {
        CyriNixTab.MOVIES -> viewModel.moviesCatalog
        CyriNixTab.TV_SHOWS -> viewModel.seriesCatalog
        else -> viewModel.animeCatalog
    }.collectAsState()
    val isLoading = when (tab) {
        CyriNixTab.MOVIES -> viewModel.isMoviesLoading
        CyriNixTab.TV_SHOWS -> viewModel.isSeriesLoading
        else -> viewModel.isAnimeLoading
    }.collectAsState()
    val catalogError = when (tab) {
        CyriNixTab.MOVIES -> viewModel.moviesError
        CyriNixTab.TV_SHOWS -> viewModel.seriesError
        else -> viewModel.animeError
    }.collectAsState()
    val selectedSort = when (tab) {
        CyriNixTab.MOVIES -> viewModel.moviesSortOrder
        CyriNixTab.TV_SHOWS -> viewModel.seriesSortOrder
        else -> viewModel.animeSortOrder
    }.collectAsState()
    // Anime has no genre: its pills are the all / movies toggle.
    val noGenre = remember { mutableStateOf<String?>(null) }
    // For anime this is a remembered state that nothing here writes, so its genre stays null.
    val selectedGenre: State<String?> = when (tab) {
        CyriNixTab.MOVIES -> viewModel.moviesGenreId.collectAsState()
        CyriNixTab.TV_SHOWS -> viewModel.seriesGenreId.collectAsState()
        else -> noGenre
    }
    val animeFilter = viewModel.animeIsMovieFilter.collectAsState()
    // Only an explicit true selects the movies pill; false and null both read as all.
    val animeMovies = remember { derivedStateOf { animeFilter.value == true } }
    val genrePills = when (tab) {
        CyriNixTab.MOVIES -> GenreFilterPill.moviePills
        CyriNixTab.TV_SHOWS -> GenreFilterPill.tvPills
        else -> emptyList()
    }
    val sortMenuExpanded = remember { mutableStateOf(false) }

    // Keyed on the tab, so it runs on entering and on each tab switch, and loads nothing when the
    // tab still holds titles from an earlier visit.
    LaunchedEffect(tab) {
        if (catalogItems.value.isEmpty()) viewModel.loadCatalog(tab, true)
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("catalog_${tab.name.lowercase()}"),
        contentPadding = PaddingValues(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        val items = catalogItems.value
        // Order matters: with an empty list an error wins over loading, so a failed load shows
        // Retry rather than the skeleton.
        when {
            items.isEmpty() && catalogError.value != null ->
                item { CatalogBrowserScreenErrorItem(title, viewModel, tab, catalogError)(this) }
            items.isEmpty() && isLoading.value ->
                item(content = ComposableSingletonsCyriNixApp.catalogSkeleton)
            else -> {
                item { CatalogBrowserScreenHeroItem(heroLogos, heroTrailers, isHeroMuted, autoplayTrailers, isOverlayOpen, watchlist, viewModel, catalogItems)(this) }
                item { CatalogFilterRow(selectedSort, viewModel, tab, selectedGenre, animeMovies, genrePills, sortMenuExpanded) }
                item { CatalogTop10Section(title, watchlist, viewModel, catalogItems) }
                item { CatalogAllHeader(title) }
                // chunked splits the titles into grid rows: 10 titles with 3 columns give rows of
                // 3, 3, 3 and 1. columnsCount must be positive, else chunked throws.
                val rows = items.chunked(columnsCount)
                val row = SearchPosterRow(rows, columnsCount, watchlist, viewModel)
                items(count = rows.size) { index -> row(this, index) }
                // The else branch is also reached with an empty list when there is no error and no
                // load running; then the hero, filters and headers still show but no load-more
                // item.
                if (items.isNotEmpty()) item { with(LoadMoreItem(viewModel, tab, isLoading)) { Content() } }
            }
        }
    }
}

/**
 * Applies the chosen sort with the tab's current genre, then closes the sort menu. The same sort
 * as before still reloads page one.
 */
internal fun onCatalogSortSelected(
    viewModel: CyriNixAppViewModel,
    tab: CyriNixTab,
    option: CatalogSortOption,
    menuExpanded: MutableState<Boolean>,
    sortState: State<*>,
    filterState: State<*>,
) {
    // The cast expects the genre state to hold a String or null; for anime it is the always-null
    // holder, so the sort goes through with no genre.
    viewModel.updateCatalogFilter(tab, filterState.value as String?, option)
    menuExpanded.value = false
}
