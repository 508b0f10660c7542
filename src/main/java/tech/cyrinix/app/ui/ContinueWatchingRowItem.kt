/*
 * Draws a "Continue Watching" header above a horizontally scrolling row with one card per entry in
 * the given list. Each card action is passed to a constructor callback, with either the whole
 * entry or only its media item. Content extends LazyItemScope, so it must be called from inside a
 * lazy list item.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import tech.cyrinix.app.core.designsystem.SectionHeaderRow
import tech.cyrinix.app.core.designsystem.CyriNixContinueWatchingCard
import tech.cyrinix.app.core.models.ContinueWatchingEntry
import tech.cyrinix.app.core.models.MediaItem

internal class ContinueWatchingRowItem(
    private val continueWatching: List<ContinueWatchingEntry>,
    private val onResumeEntry: (ContinueWatchingEntry) -> Unit,
    private val onRemoveContinue: (ContinueWatchingEntry) -> Unit,
    private val onOpenDetails: (MediaItem) -> Unit,
    private val onPlayMedia: (MediaItem, Int, Int) -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The header is drawn even when the list is empty.
            SectionHeaderRow(title = "Continue Watching")
            LazyRow(
                contentPadding = PaddingValues(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // Keying by id keeps each card's state with its entry when entries are removed or
                // reordered. Ids must be unique, since LazyRow rejects duplicate keys.
                items(continueWatching, key = { it.id }) { entry ->
                    CyriNixContinueWatchingCard(
                        entry = entry,
                        onPlay = { onResumeEntry(entry) },
                        onRemove = { onRemoveContinue(entry) },
                        onDetails = { onOpenDetails(entry.media) },
                        // Starts the episode after the one last watched
                        onEpisodes = {
                            onPlayMedia(entry.media, entry.season, entry.episode + 1)
                        }
                    )
                }
            }
        }
    }
}
