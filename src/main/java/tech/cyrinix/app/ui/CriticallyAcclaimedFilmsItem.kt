/*
 * Holds the home catalog bundle, the current watchlist and two item callbacks, and when invoked
 * inside a lazy list renders the bundle's award winners as a titled media carousel.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import tech.cyrinix.app.core.models.HomeCatalogBundle
import tech.cyrinix.app.core.models.MediaItem

/**
 * This is a private top-level class, so only code in this file can construct it.
 */
private class CriticallyAcclaimedFilmsItem(
    private val bundle: HomeCatalogBundle,
    private val watchlist: List<MediaItem>,
    private val onOpenDetails: (MediaItem) -> Unit,
    private val onToggleWatchlist: (MediaItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Shows bundle.awardWinners under this title. No onSeeAll is passed, so
        // MediaCarouselSection's default for that parameter applies.
        MediaCarouselSection(
            title = "Critically Acclaimed Films",
            items = bundle.awardWinners,
            watchlist = watchlist,
            onOpenDetails = onOpenDetails,
            onToggleWatchlist = onToggleWatchlist,
        )
    }
}
