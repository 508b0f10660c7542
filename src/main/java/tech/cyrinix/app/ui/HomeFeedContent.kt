package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import tech.cyrinix.app.core.models.ContinueWatchingEntry
import tech.cyrinix.app.core.models.HomeCatalogBundle
import tech.cyrinix.app.core.models.HomeFeedFilter
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.core.network.PlatformAnnouncementItem
import tech.cyrinix.app.viewmodel.CatalogSortOption
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

/**
 * Builds lazy-list content. Its field order differs from the composable wrappers: after model and
 * announcements heroItems comes first, continueItems is added, and isHeroMuted precedes
 * autoplayTrailers.
 */
internal class HomeFeedContent(
    val model: CyriNixAppViewModel,
    val announcements: List<PlatformAnnouncementItem>,
    val heroItems: List<MediaItem>,
    val gridItems: List<MediaItem>,
    val continueItems: List<ContinueWatchingEntry>,
    val filter: HomeFeedFilter,
    val bundle: HomeCatalogBundle,
    val heroLogos: Map<Int, String?>,
    val heroTrailers: Map<Int, String?>,
    val isHeroMuted: Boolean,
    val autoplayTrailers: Boolean,
    val isOverlayOpen: Boolean,
    val watchlist: List<MediaItem>,
    val itemContent: (MediaItem, Int, () -> Unit) -> Unit,
    val onPlay: (MediaItem) -> Unit,
    val onToggleWatchlist: (MediaItem) -> Unit,
    val onOpenDetails: (MediaItem) -> Unit,
    val onRetry: (HomeFeedFilter) -> Unit,
    val onSortChange: (CatalogSortOption) -> Unit,
    val onFilterChange: (HomeFeedFilter) -> Unit,
    val onSearch: (String) -> Unit,
    val onClear: (String) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // The scope goes last. Swapping isHeroMuted and autoplayTrailers here would still compile,
        // so match the order of homeFeedItems.
        homeFeedItems(model, announcements, heroItems, gridItems, continueItems, filter, bundle, heroLogos, heroTrailers, isHeroMuted, autoplayTrailers, isOverlayOpen, watchlist, itemContent, onPlay, onToggleWatchlist, onOpenDetails, onRetry, onSortChange, onFilterChange, onSearch, onClear, listScope)
    }
}
