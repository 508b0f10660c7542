/*
 * Lays out a header row above a horizontal lazy list. One MediaCarouselItem is built from the item
 * list, the ranking flag, the watchlist and both callbacks, and it is called with the item scope
 * and the index for each entry the LazyRow composes. Taps leave the section only through onSeeAll
 * and the callbacks given to that cell, and the section holds no state of its own.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.cyrinix.app.core.designsystem.CyriNixColors
import tech.cyrinix.app.core.designsystem.SectionHeaderRow
import tech.cyrinix.app.core.models.MediaItem

/**
 * Titled horizontal row of posters; ranked rows number their cards from 1. "See All" shows only
 * when onSeeAll is given, and an empty list draws nothing.
 */
@Composable
fun MediaCarouselSection(
    title: String,
    items: List<MediaItem>,
    showRanking: Boolean = false,
    watchlist: List<MediaItem>,
    onSeeAll: (() -> Unit)? = null,
    onOpenDetails: (MediaItem) -> Unit,
    onToggleWatchlist: (MediaItem) -> Unit,
) {
    if (items.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weight gives the header all width left over after "See All", which keeps the
            // link at the right end of the row.
            Box(modifier = Modifier.weight(1f)) { SectionHeaderRow(title = title) }
            if (onSeeAll != null) {
                // clickable comes before padding in the chain, so the 20dp horizontal padding is
                // part of the tappable area.
                Text(
                    text = "See All",
                    color = CyriNixColors.TextSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable(onClick = onSeeAll).padding(horizontal = 20.dp),
                )
            }
        }
        // The cell is built once per composition of the section and shared by every index, not
        // created per item.
        val cell = MediaCarouselItem(items, showRanking, watchlist, onOpenDetails, onToggleWatchlist)
        LazyRow(
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Keys are item ids, so scroll position and item state follow an item when the list
            // reorders. Ids must be unique within items, because lazy lists reject duplicate keys.
            items(count = items.size, key = { index -> items[index].id }) { index -> cell(this, index) }
        }
    }
}
