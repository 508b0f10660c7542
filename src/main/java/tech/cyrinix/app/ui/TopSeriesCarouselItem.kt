/*
 * Renders the home screen's ranked series row. It caps trendingTV at ten items, turns on
 * showRanking, and passes the watchlist and item callbacks to MediaCarouselSection.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import tech.cyrinix.app.core.models.HomeCatalogBundle
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.core.models.CyriNixTab

internal class TopSeriesCarouselItem(
    private val bundle: HomeCatalogBundle,
    private val watchlist: List<MediaItem>,
    private val onSelectTab: (CyriNixTab) -> Unit,
    private val onOpenDetails: (MediaItem) -> Unit,
    private val onToggleWatchlist: (MediaItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        MediaCarouselSection(
        title = "Top 10 Series Today",
        items = bundle.trendingTV.take(10),
        showRanking = true,
        watchlist = watchlist,
        onSeeAll = remember(onSelectTab) { { onSelectTab(CyriNixTab.TV_SHOWS) } },
        onOpenDetails = onOpenDetails,
        onToggleWatchlist = onToggleWatchlist,
    )
    }
}
