/*
 * Shows the bundle's topRatedAnime in full as the Top Rated Anime carousel, with watchlist state
 * and item callbacks passed through and see-all leading to ANIME.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import tech.cyrinix.app.core.models.HomeCatalogBundle
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.core.models.CyriNixTab

class TopRatedAnimeCarousel(
    private val bundle: HomeCatalogBundle,
    private val watchlist: List<MediaItem>,
    private val onSelectTab: (CyriNixTab) -> Unit,
    private val onOpenDetails: (MediaItem) -> Unit,
    private val onToggleWatchlist: (MediaItem) -> Unit,
) {
    /**
     * It is called like a function with a LazyItemScope, which with(item) makes the receiver of
     * the section call.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) = with(item) {
        MediaCarouselSection(
            title = "Top Rated Anime",
            items = bundle.topRatedAnime,
            watchlist = watchlist,
            onSeeAll = remember(onSelectTab) {
                {
                    // remember keeps this lambda identical across recompositions for one
                    // onSelectTab.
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
