/*
 * Shows every entry of the bundle's awardWinners as a home-feed carousel titled Critically
 * Acclaimed Films, with no size cap, and routes its see-all action to the MOVIES tab.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import tech.cyrinix.app.core.models.HomeCatalogBundle
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.core.models.CyriNixTab

/**
 * All five are read-only constructor properties, so new data needs a new instance.
 */
class AwardWinnersCarousel(
    private val bundle: HomeCatalogBundle,
    private val watchlist: List<MediaItem>,
    private val onSelectTab: (CyriNixTab) -> Unit,
    private val onOpenDetails: (MediaItem) -> Unit,
    private val onToggleWatchlist: (MediaItem) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) = with(item) {
        MediaCarouselSection(
            title = "Critically Acclaimed Films",
            items = bundle.awardWinners,
            watchlist = watchlist,
            onSeeAll = remember(onSelectTab) {
                {
                    // remember(onSelectTab) reuses this lambda across recompositions, so the
                    // section gets the same onSeeAll until the callback changes.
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
