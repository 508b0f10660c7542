package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import tech.cyrinix.app.core.models.HomeCatalogBundle
import tech.cyrinix.app.core.models.MediaItem

internal class NewReleasesCarouselItem(
    private val bundle: HomeCatalogBundle,
    private val watchlist: List<MediaItem>,
    private val onOpenDetails: (MediaItem) -> Unit,
    private val onToggleWatchlist: (MediaItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // topTenToday is passed whole, with no cap of ten. No see-all action is given and
        // showRanking is not set.
        MediaCarouselSection(
        title = "New Releases",
        items = bundle.topTenToday,
        watchlist = watchlist,
        onOpenDetails = onOpenDetails,
        onToggleWatchlist = onToggleWatchlist,
    )
    }
}
