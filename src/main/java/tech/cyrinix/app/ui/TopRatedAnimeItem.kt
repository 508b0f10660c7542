package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import tech.cyrinix.app.core.models.HomeCatalogBundle
import tech.cyrinix.app.core.models.MediaItem

private class TopRatedAnimeItem(
    private val bundle: HomeCatalogBundle,
    private val watchlist: List<MediaItem>,
    private val onOpenDetails: (MediaItem) -> Unit,
    private val onToggleWatchlist: (MediaItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Same title and list as TopRatedAnimeWithTabItem but without onSeeAll. Use that class
        // when the carousel should open the anime tab.
        MediaCarouselSection(
            title = "Top Rated Anime",
            items = bundle.topRatedAnime,
            watchlist = watchlist,
            onOpenDetails = onOpenDetails,
            onToggleWatchlist = onToggleWatchlist,
        )
    }
}
