/*
 * Renders the recent-searches block as one lazy-list item: a header row whose Clear label wipes
 * the stored history, then a horizontally scrolling row of chips built from the current history
 * list. Tapping a chip sends that query back through the repository and the view model. History
 * arrives as Compose State, so reading its value inside the content ties the chip row to later
 * changes in that list.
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import tech.cyrinix.app.core.designsystem.pressableScale
import tech.cyrinix.app.core.designsystem.solidSurfaceCard
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

/**
 * Holds no state of its own; the content lambda has a LazyItemScope receiver, so it can only run
 * as an item inside a lazy list.
 */
internal class SearchCatalogHistoryItem(
    private val searchHistory: State<List<String>>,
    private val viewModel: CyriNixAppViewModel,
) {
    // "Recent Searches" header with a clear action, followed by a horizontal row of past queries.
    val content: @Composable LazyItemScope.() -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = "Recent Searches", color = Color.White.copy(alpha = 0.55f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                // Clearing goes to the repository directly; nothing here empties the shown chips,
                // which change only when searchHistory's value changes.
                Text(
                    text = "Clear",
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = 12.sp,
                    modifier = Modifier.clickable { viewModel.repository.clearSearchHistory() },
                )
            }
            LazyRow(
                contentPadding = PaddingValues(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Read once per pass, so every chip reflects the list as of this read; an empty
                // list leaves the header above an empty row.
                val history = searchHistory.value
                // A tap calls recordSearchQuery before updateSearchQuery, so the query is recorded
                // before it becomes active; duplicate strings each get their own chip, keyed by
                // position since no key is given.
                items(history) { query ->
                    Box(
                        modifier = Modifier
                            .pressableScale(onClick = { viewModel.repository.recordSearchQuery(query); viewModel.updateSearchQuery(query) })
                            .solidSurfaceCard(18.dp)
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                    ) {
                        Text(text = query, color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
                    }
                }
            }
        }
    }
}
