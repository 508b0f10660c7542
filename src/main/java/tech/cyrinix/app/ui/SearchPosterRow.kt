/*
 * Draws one row of a poster grid whose results are already split into rows, one list per row. Each
 * card gets equal weight, shows whether its item is in the watchlist, and receives remembered open
 * and toggle actions bound to the view model. Spacers pad short rows up to columnsCount.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tech.cyrinix.app.core.designsystem.CyriNixPosterCard
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

class SearchPosterRow(
    private val items: List<List<MediaItem>>,
    private val columnsCount: Int,
    private val watchlist: List<MediaItem>,
    private val viewModel: CyriNixAppViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws if index is outside the precomputed rows.
        val rowItems = items[index]
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
            content = {
                for (item in rowItems) {
                    // Watchlist membership is matched by id with a linear scan per card, not by
                    // object equality.
                    val inWatchlist = watchlist.any { it.id == item.id }
                    // Remembered per viewModel and item, so the same action object is reused while
                    // the card's item stays the same.
                    val onClick = remember(viewModel, item) { SearchResultOpenAction(viewModel, item) }
                    val onToggleWatchlist = remember(viewModel, item) { WatchlistToggleAction(viewModel, item) }
                    CyriNixPosterCard(
                        item = item,
                        isInWatchlist = inWatchlist,
                        onClick = onClick,
                        onToggleWatchlist = onToggleWatchlist,
                        modifier = Modifier.weight(1f),
                    )
                }
                // Fill a short last row with spacers so the cards keep the same width as in full rows.
                for (i in 0 until (columnsCount - rowItems.size)) {
                    // With columnsCount 3 and a last row of 2 items, one spacer is added, so each
                    // card still takes a third. Rows longer than columnsCount get none.
                    Spacer(modifier = Modifier.weight(1f))
                }
            },
        )
    }
}
