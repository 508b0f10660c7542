/*
 * Wraps the home screen's 28 inputs in one object that doubles as a composable lambda with no
 * parameters, so it can be stored or handed on as a single content slot. The constructor takes
 * each value once and keeps it read-only. invoke hands them to HomeScreen by position, and empty
 * lists and a null bundle pass through untouched.
 */
package tech.cyrinix.app.ui

import androidx.compose.runtime.Composable
import tech.cyrinix.app.core.models.HomeCatalogBundle
import tech.cyrinix.app.core.models.HomeFeedFilter
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.viewmodel.CatalogSortOption
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

/**
 * Same captured inputs as HomeScreenContent, forwarded to the same
 * HomeScreen with identical ordering.
 */
internal class HomeScreenContentAlt2(
    val model: CyriNixAppViewModel,
    val bundle: HomeCatalogBundle?,
    val isCatalogLoading: Boolean,
    val query: String,
    val filter: HomeFeedFilter,
    val heroLogos: Map<Int, String?>,
    val heroTrailers: Map<Int, String?>,
    val autoplayTrailers: Boolean,
    val isHeroMuted: Boolean,
    val isOverlayOpen: Boolean,
    val heroItems: List<MediaItem>,
    val gridItems: List<MediaItem>,
    val watchlist: List<MediaItem>,
    val onPlay: (MediaItem) -> Unit,
    val onToggleWatchlist: (MediaItem) -> Unit,
    val itemContent: (MediaItem, Int, () -> Unit) -> Unit,
    val onOpenDetails: (MediaItem) -> Unit,
    val onRetry: (HomeFeedFilter) -> Unit,
    val onSortChange: (CatalogSortOption) -> Unit,
    val onFilterChange: (HomeFeedFilter) -> Unit,
    val onSearch: (String) -> Unit,
    val onClear: (String) -> Unit,
    val onRefresh: (HomeFeedFilter) -> Unit,
    val onDismissError: () -> Unit,
    val selectedTab: Int,
    val columns: Int,
    val spacing: Int,
    val pageSize: Int,
) : @Composable () -> Unit {
    /**
     * invoke can only run inside composition. The wrapper calls no remember and holds no Compose
     * state, so what it draws depends only on the stored values and on HomeScreen itself.
     */
    @Composable
    override fun invoke() {
        // Several neighbours share a type (heroLogos and heroTrailers, the Int layout values, the
        // filter callbacks), so a misplaced argument is not a compile error.
        HomeScreen(model, bundle, isCatalogLoading, query, filter, heroLogos, heroTrailers, autoplayTrailers, isHeroMuted, isOverlayOpen, heroItems, gridItems, watchlist, onPlay, onToggleWatchlist, itemContent, onOpenDetails, onRetry, onSortChange, onFilterChange, onSearch, onClear, onRefresh, onDismissError, selectedTab, columns, spacing, pageSize)
    }
}
