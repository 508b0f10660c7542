package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import tech.cyrinix.app.core.models.HomeCatalogBundle
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.core.models.CyriNixTab

private class TopRatedAnimeWithTabItem(
    private val bundle: HomeCatalogBundle,
    private val watchlist: List<MediaItem>,
    private val onSelectTab: (CyriNixTab) -> Unit,
    private val onOpenDetails: (MediaItem) -> Unit,
    private val onToggleWatchlist: (MediaItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Unlike TopRatedAnimeItem, this passes onSeeAll, which always selects
        // CyriNixTab.ANIME; the target tab is fixed here rather than taken from the bundle.
        MediaCarouselSection(
            title = "Top Rated Anime",
            items = bundle.topRatedAnime,
            watchlist = watchlist,
            onSeeAll = { onSelectTab(CyriNixTab.ANIME) },
            onOpenDetails = onOpenDetails,
            onToggleWatchlist = onToggleWatchlist,
        )
    }
}
