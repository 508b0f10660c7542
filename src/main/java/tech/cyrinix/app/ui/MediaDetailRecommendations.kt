/*
 * Shows a "Related Titles" header above a horizontally scrolling row of poster cards, meant to sit
 * inside an item of an outer lazy list. The class keeps the recommendation list and a selection
 * callback, and tapping any poster sends that item back through the callback.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tech.cyrinix.app.core.designsystem.CyriNixPosterCard
import tech.cyrinix.app.core.designsystem.SectionHeaderRow
import tech.cyrinix.app.core.models.MediaItem

internal class MediaDetailRecommendations(
    private val recommendations: List<MediaItem>,
    private val onSelectRecommendation: (MediaItem) -> Unit,
) {
    @Composable
    fun LazyItemScope.RelatedTitles() {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // An empty list still shows this header above an empty row.
            SectionHeaderRow(title = "Related Titles")
            LazyRow(
                contentPadding = PaddingValues(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                items(
                    items = recommendations,
                    key = { it.id },
                ) { recommendation ->
                    CyriNixPosterCard(
                        item = recommendation,
                        onClick = { onSelectRecommendation(recommendation) },
                        modifier = Modifier.width(116.dp),
                        posterHeight = 160.dp,
                    )
                }
            }
        }
    }
}
