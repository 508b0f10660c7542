/*
 * Renders the ranked Top 10 Series Today row from trendingTV, capped at ten entries, with
 * watchlist state and item callbacks forwarded to MediaCarouselSection.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import tech.cyrinix.app.core.models.HomeCatalogBundle
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.core.models.CyriNixTab

class TrendingTvCarousel(
    private val bundle: HomeCatalogBundle,
    private val watchlist: List<MediaItem>,
    private val onSelectTab: (CyriNixTab) -> Unit,
    private val onOpenDetails: (MediaItem) -> Unit,
    private val onToggleWatchlist: (MediaItem) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) = with(item) {
        // take(10) does not fail on short lists, so 30 series give the first 10 and 3 give 3, and
        // showRanking is turned on.
        MediaCarouselSection(
            title = "Top 10 Series Today",
            items = bundle.trendingTV.take(10),
            showRanking = true,
            watchlist = watchlist,
            onSeeAll = remember(onSelectTab) {
                {
                    // remember keyed on onSelectTab keeps the see-all action stable, and it
                    // selects TV_SHOWS.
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
