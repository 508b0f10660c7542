/*
 * Collects the repository's watchlist and shows it in a full-height modal sheet: a header with the
 * count and a close button, then either an empty state or an adaptive poster grid. Each poster
 * forwards taps to the view model. Because the list comes from a collected flow, removing a title
 * through its bookmark re-renders the grid and the count from the next emission.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.cyrinix.app.core.designsystem.CyriNixColors
import tech.cyrinix.app.core.designsystem.CyriNixEmptyStateView
import tech.cyrinix.app.core.designsystem.CyriNixPosterCard
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

/**
 * The saved titles as a poster grid: a tap opens the details, the bookmark removes the title.
 * The app shell shows it while `repository.showWatchlistSheet` is true.
 */
@Composable
fun WatchlistSheet(viewModel: CyriNixAppViewModel) {
    // The `by` delegate recomposes the sheet on each new list emitted by the repository.
    val watchlist by viewModel.repository.watchlist.collectAsState()
    // Shared by the swipe dismiss, the header close button and the empty-state button.
    val close = { viewModel.setShowWatchlistSheet(false) }
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = CyriNixColors.Obsidian,
        contentColor = Color.White,
    ) {
        Column(modifier = Modifier.fillMaxSize().testTag("watchlist_sheet")) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // For example, three saved titles give "My Watchlist (3)".
                Text("My Watchlist (${watchlist.size})", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                IconButton(onClick = close) {
                    Icon(Icons.Default.Close, contentDescription = "Close Watchlist", tint = Color.White)
                }
            }
            // The empty state's action only closes the sheet.
            if (watchlist.isEmpty()) {
                CyriNixEmptyStateView(
                    icon = Icons.Default.BookmarkBorder,
                    title = "Your Watchlist is empty",
                    message = "Save movies and shows with the bookmark to find them here.",
                    buttonText = "Browse Titles",
                    onActionClick = close,
                )
            } else {
                // Adaptive cells fit as many columns of at least 110dp as the width allows, never
                // fewer than one. For example, 328dp of content width with 12dp gaps gives (328 +
                // 12) / (110 + 12), which rounds down to 2 columns.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(110.dp),
                    contentPadding = PaddingValues(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Keying by id keeps each poster tied to its title when another is removed.
                    // Two entries with the same id would make the lazy grid throw.
                    items(watchlist, key = { it.id }) { item ->
                        CyriNixPosterCard(
                            item = item,
                            onClick = { viewModel.openMediaDetails(item) },
                            width = 110.dp,
                            isInWatchlist = true,
                            onToggleWatchlist = { viewModel.toggleWatchlist(item) },
                        )
                    }
                }
            }
        }
    }
}
