/*
 * Renders a home-screen carousel of the bundle's action blockbusters under a fixed title.
 * Watchlist state and the details and watchlist callbacks pass through unchanged to
 * MediaCarouselSection.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import tech.cyrinix.app.core.models.HomeCatalogBundle
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.core.models.CyriNixTab

private class ActionBlockbustersCarouselItem(
    private val bundle: HomeCatalogBundle, 
    private val watchlist: List<MediaItem>, 
    private val onSelectTab: (CyriNixTab) -> Unit, 
    private val onOpenDetails: (MediaItem) -> Unit, 
    private val onToggleWatchlist: (MediaItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The see-all action does not use which items were shown. It only switches the app to the
        // MOVIES tab through onSelectTab.
        MediaCarouselSection(
            "Action & Sci-Fi Blockbusters",
            bundle.actionBlockbusters,
            watchlist = watchlist,
            onSeeAll = { onSelectTab(CyriNixTab.MOVIES) },
            onOpenDetails = onOpenDetails,
            onToggleWatchlist = onToggleWatchlist
        )
    }
}
