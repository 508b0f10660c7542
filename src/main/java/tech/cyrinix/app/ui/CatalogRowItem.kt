/*
 * Draws one row of a poster grid whose rows are already split into lists of items. The lazy list
 * calls invoke with a row index. Each poster gets equal weight and a saved flag from the
 * watchlist. Clicks and watchlist toggles go directly to the view model.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tech.cyrinix.app.core.designsystem.CyriNixPosterCard
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

/**
 * Each inner list is one row and should hold at most columnsCount items for the spacer padding to
 * line up.
 */
private class CatalogRowItem(
    private val items: List<List<MediaItem>>, 
    private val columnsCount: Int, 
    private val watchlist: List<MediaItem>, 
    private val viewModel: CyriNixAppViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be a valid row of items, otherwise the list lookup throws.
        val rowItems = items[index]
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            for (item in rowItems) {
                // Membership is matched by id rather than by equality, with a linear scan of the
                // watchlist for each poster.
                val isSaved = watchlist.any { it.id == item.id }
                CyriNixPosterCard(
                    item = item,
                    modifier = Modifier.weight(1f),
                    isInWatchlist = isSaved,
                    onClick = { viewModel.openMediaDetails(item) },
                    onToggleWatchlist = { viewModel.toggleWatchlist(item) }
                )
            }
            // Pad an incomplete last row so posters keep the same width as in full rows
            val remaining = columnsCount - rowItems.size
            // For example, with columnsCount 3 and a last row of 1 item, 2 spacers are added, so
            // the poster takes a third of the width. A negative count adds nothing.
            repeat(remaining) { Spacer(modifier = Modifier.weight(1f)) }
        }
    }
}
