/*
 * Gathers every value and callback HomeScreen needs into one object that is itself a parameterless
 * composable, so the whole screen can be passed where such content is expected. Invoking it
 * forwards the fields to HomeScreen in declaration order. It keeps no state beyond the values
 * given at construction, so new values need a new instance.
 */
package tech.cyrinix.app.ui

import androidx.compose.runtime.Composable
import tech.cyrinix.app.core.models.HomeCatalogBundle
import tech.cyrinix.app.core.models.HomeFeedFilter
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.viewmodel.CatalogSortOption
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

/**
 * Here autoplayTrailers comes before isHeroMuted, the reverse of CatalogBrowserScreenHeroItem and
 * HomeFeedContent. Both are Boolean, so copying arguments between these classes without checking
 * the order still compiles. The nullable bundle is forwarded as is, and no field is checked before
 * the call.
 */
internal class HomeScreenContent(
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
    @Composable
    override fun invoke() {
        // Arguments are positional and many share a type: heroLogos and heroTrailers, the three
        // Int layout values, and onRetry, onFilterChange and onRefresh. A swap among them still
        // compiles, so keep this order aligned with HomeScreen.
        HomeScreen(model, bundle, isCatalogLoading, query, filter, heroLogos, heroTrailers, autoplayTrailers, isHeroMuted, isOverlayOpen, heroItems, gridItems, watchlist, onPlay, onToggleWatchlist, itemContent, onOpenDetails, onRetry, onSortChange, onFilterChange, onSearch, onClear, onRefresh, onDismissError, selectedTab, columns, spacing, pageSize)
    }
}
