/*
 * Renders one carousel entry by index, deriving its rank and watchlist state and passing them to
 * the shared poster card with callbacks bound to that item.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import tech.cyrinix.app.core.designsystem.CyriNixPosterCard
import tech.cyrinix.app.core.models.MediaItem

// Composable carousel cell: resolves per-item state and forwards stable actions to the shared poster card.
internal class MediaCarouselItem(
    private val items: List<MediaItem>,
    private val isTopTen: Boolean,
    private val watchlist: List<MediaItem>,
    private val onSelectMedia: (MediaItem) -> Unit,
    private val onToggleWatchlist: (MediaItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Top-ten rows get a one-based rank, so index 0 shows 1; other rows pass null.
        val rank = if (isTopTen) index + 1 else null
        // Matches by id, scanning the whole watchlist on each composition.
        val isInWatchlist = watchlist.any { saved -> saved.id == item.id }
        val cardWidth = if (isTopTen) 156.dp else 148.dp
        // Keyed on the callback and item, so the same action object survives recomposition until
        // either changes.
        val onSelect = remember(onSelectMedia, item) { SelectMediaAction(onSelectMedia, item) }
        val onToggle = remember(onToggleWatchlist, item) { ToggleWatchlistAction(onToggleWatchlist, item) }

        CyriNixPosterCard(
            item = item,
            ranking = rank,
            isInWatchlist = isInWatchlist,
            width = cardWidth,
            onClick = onSelect,
            onToggleWatchlist = onToggle,
        )
    }
}
