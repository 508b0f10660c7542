/*
 * Shows the first ten catalog items as a ranked carousel titled "Top 10 <title>". Opening an item
 * and toggling the watchlist go straight to the view model.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

@Composable
internal fun LazyItemScope.CatalogTop10Section(
    title: String,
    watchlist: List<MediaItem>,
    viewModel: CyriNixAppViewModel,
    catalogItems: State<List<MediaItem>>,
) {
    // take(10) returns fewer items for a shorter list: 4 items give a 4-entry carousel, and an
    // empty list gives an empty one.
    MediaCarouselSection(
        title = "Top 10 $title",
        items = catalogItems.value.take(10),
        showRanking = true,
        watchlist = watchlist,
        onOpenDetails = viewModel::openMediaDetails,
        onToggleWatchlist = viewModel::toggleWatchlist,
    )
}
