/*
 * Renders a home-screen carousel of the bundle's award winners titled as acclaimed films.
 * Watchlist state and item callbacks pass straight to MediaCarouselSection.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import tech.cyrinix.app.core.models.HomeCatalogBundle
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.core.models.CyriNixTab

private class AwardWinnersCarouselItem(
    private val bundle: HomeCatalogBundle, 
    private val watchlist: List<MediaItem>, 
    private val onSelectTab: (CyriNixTab) -> Unit, 
    private val onOpenDetails: (MediaItem) -> Unit, 
    private val onToggleWatchlist: (MediaItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Apart from the title and the list, this matches the action carousel, and see-all also
        // opens the MOVIES tab.
        MediaCarouselSection(
            "Critically Acclaimed Films",
            bundle.awardWinners,
            watchlist = watchlist,
            onSeeAll = { onSelectTab(CyriNixTab.MOVIES) },
            onOpenDetails = onOpenDetails,
            onToggleWatchlist = onToggleWatchlist
        )
    }
}
