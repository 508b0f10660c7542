/*
 * Renders a ranked row of anime simulcasts in a home feed, passing only the first ten, the
 * watchlist and the item callbacks to MediaCarouselSection.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import tech.cyrinix.app.core.models.HomeCatalogBundle
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.core.models.CyriNixTab

class AnimeSimulcastsCarousel(
    private val bundle: HomeCatalogBundle,
    private val watchlist: List<MediaItem>,
    private val onSelectTab: (CyriNixTab) -> Unit,
    private val onOpenDetails: (MediaItem) -> Unit,
    private val onToggleWatchlist: (MediaItem) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) = with(item) {
        // take(10) caps the row, so 25 simulcasts give the first 10, 4 give all 4, and an empty
        // list stays empty.
        MediaCarouselSection(
            title = "Top 10 Anime Today",
            items = bundle.animeSimulcasts.take(10),
            showRanking = true,
            watchlist = watchlist,
            onSeeAll = remember(onSelectTab) {
                {
                    // The see-all lambda, kept across recompositions by remember until onSelectTab
                    // changes, switches to ANIME.
                    onSelectTab(
                        CyriNixTab.ANIME
                    )
                }
            },
            onOpenDetails = onOpenDetails,
            onToggleWatchlist = onToggleWatchlist,
        )
    }
}
