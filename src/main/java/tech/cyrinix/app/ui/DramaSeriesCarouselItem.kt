/*
 * Renders the home screen's drama row. It passes the whole bingeWorthyTV list to
 * MediaCarouselSection, with no cap and no ranking, along with the watchlist and both item
 * callbacks.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import tech.cyrinix.app.core.models.HomeCatalogBundle
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.core.models.CyriNixTab

internal class DramaSeriesCarouselItem(
    private val bundle: HomeCatalogBundle,
    private val watchlist: List<MediaItem>,
    private val onSelectTab: (CyriNixTab) -> Unit,
    private val onOpenDetails: (MediaItem) -> Unit,
    private val onToggleWatchlist: (MediaItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        MediaCarouselSection(
        title = "Trending Drama Series",
        items = bundle.bingeWorthyTV,
        watchlist = watchlist,
        onSeeAll = remember(onSelectTab) { { onSelectTab(CyriNixTab.TV_SHOWS) } },
        onOpenDetails = onOpenDetails,
        onToggleWatchlist = onToggleWatchlist,
    )
    }
}
