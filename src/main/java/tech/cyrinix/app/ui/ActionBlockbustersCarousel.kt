/*
 * Renders the action blockbusters row of a home feed by handing the bundle's actionBlockbusters,
 * the watchlist and the item callbacks to MediaCarouselSection.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import tech.cyrinix.app.core.models.HomeCatalogBundle
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.core.models.CyriNixTab

class ActionBlockbustersCarousel(
    private val bundle: HomeCatalogBundle,
    private val watchlist: List<MediaItem>,
    private val onSelectTab: (CyriNixTab) -> Unit,
    private val onOpenDetails: (MediaItem) -> Unit,
    private val onToggleWatchlist: (MediaItem) -> Unit,
) {
    /**
     * The operator lets a caller invoke an instance with its LazyItemScope, and with(item) makes
     * that scope the receiver of the section call.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) = with(item) {
        MediaCarouselSection(
            title = "Action & Sci-Fi Blockbusters",
            items = bundle.actionBlockbusters,
            watchlist = watchlist,
            onSeeAll = remember(onSelectTab) {
                {
                    // Because remember is keyed on onSelectTab, this see-all lambda stays the same
                    // across recompositions until the callback changes, and it always opens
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
