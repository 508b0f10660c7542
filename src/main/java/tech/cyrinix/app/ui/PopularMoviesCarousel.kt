/*
 * Renders the ranked Top 10 Movies Today row, cutting popularMovies to ten before
 * MediaCarouselSection draws it with the watchlist and item callbacks.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import tech.cyrinix.app.core.models.HomeCatalogBundle
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.core.models.CyriNixTab

class PopularMoviesCarousel(
    private val bundle: HomeCatalogBundle,
    private val watchlist: List<MediaItem>,
    private val onSelectTab: (CyriNixTab) -> Unit,
    private val onOpenDetails: (MediaItem) -> Unit,
    private val onToggleWatchlist: (MediaItem) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) = with(item) {
        // showRanking is true, and take(10) bounds the list, so 12 movies show the first 10, 7
        // show all 7, and none shows none.
        MediaCarouselSection(
            title = "Top 10 Movies Today",
            items = bundle.popularMovies.take(10),
            showRanking = true,
            watchlist = watchlist,
            onSeeAll = remember(onSelectTab) {
                {
                    // Kept by remember until onSelectTab changes, the see-all action switches to
                    // MOVIES.
                    onSelectTab(
                        CyriNixTab.MOVIES
                    )
                }
            },
            onOpenDetails = onOpenDetails,
            onToggleWatchlist = onToggleWatchlist,
        )
    }
}
