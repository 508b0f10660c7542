/*
 * Renders a "Quick Searches" label above a horizontally scrolling row of chips, one per string in
 * quickChips. Tapping a chip sends that chip's text to the view model as the new search query.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.cyrinix.app.core.designsystem.pressableScale
import tech.cyrinix.app.core.designsystem.solidSurfaceCard
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

internal class QuickSearchesItem(
    private val quickChips: List<String>,
    private val viewModel: CyriNixAppViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Quick Searches",
                color = Color.White.copy(alpha = 0.55f),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 20.dp)
            )
            // The 20 dp content padding matches the label's horizontal padding, so the first chip
            // lines up with the title while the row can still scroll to the screen edge.
            LazyRow(
                contentPadding = PaddingValues(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Makes one item per chip. With a null key, items are identified by position, so
                // reordering quickChips rebinds items by index rather than by chip. Every item
                // reports the same null content type.
                items(
                    count = quickChips.size,
                    key = null,
                    contentType = { null }
                ) { index ->
                    // Get the current chip for this item
                    val chip = quickChips[index]
                    // The click lambda captures this item's chip, so each chip sends its own text.
                    // Padding comes after solidSurfaceCard, so it spaces the text inside the card
                    // rather than around it.
                    Box(
                        modifier = Modifier
                            .pressableScale(0.95f, onClick = {
                                viewModel.updateSearchQuery(chip)
                            })
                            .solidSurfaceCard(cornerRadius = 18.dp)
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                    ) {
                        Text(chip, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
        }
    }
}
