/*
 * Renders one recommendation at a lazy list index as a 148dp poster card. A click passes that item
 * to onSelectRecommendation.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import tech.cyrinix.app.core.designsystem.CyriNixPosterCard
import tech.cyrinix.app.core.models.MediaItem

class RecommendationItemContent(
    private val items: List<MediaItem>,
    private val onSelectRecommendation: (MediaItem) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        CyriNixPosterCard(
            item = item,
            width = 148.dp,
            onClick = { onSelectRecommendation(item) }
        )
    }
}
