/*
 * Renders the Trending Drama Series row from the bundle's bingeWorthyTV list, passing every item,
 * the watchlist and the detail and watchlist callbacks to MediaCarouselSection.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import tech.cyrinix.app.core.models.HomeCatalogBundle
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.core.models.CyriNixTab

class BingeWorthyTvCarousel(
    private val bundle: HomeCatalogBundle,
    private val watchlist: List<MediaItem>,
    private val onSelectTab: (CyriNixTab) -> Unit,
    private val onOpenDetails: (MediaItem) -> Unit,
    private val onToggleWatchlist: (MediaItem) -> Unit,
) {
    /**
     * invoke runs inside a lazy list item, and with(item) puts LazyItemScope in scope for the
     * section.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) = with(item) {
        MediaCarouselSection(
            title = "Trending Drama Series",
            items = bundle.bingeWorthyTV,
            watchlist = watchlist,
            onSeeAll = remember(onSelectTab) {
                {
                    // Memoized by remember per onSelectTab, this see-all action always selects
                    // TV_SHOWS.
                    onSelectTab(
                        CyriNixTab.TV_SHOWS
                    )
                }
            },
            onOpenDetails = onOpenDetails,
            onToggleWatchlist = onToggleWatchlist,
        )
    }
}
