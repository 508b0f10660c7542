/*
 * Shows the current catalog sort as a capsule that opens a dropdown of every CatalogSortOption.
 * Whether the menu is open is held by the caller, and this code changes it only through
 * onSortMenuExpandedChange. Picking an option closes the menu, then passes the new sort to the
 * view model along with the unchanged tab, genre and animeMovies values.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import tech.cyrinix.app.core.designsystem.CyriNixColors
import tech.cyrinix.app.core.designsystem.CyriNixFilterCapsule
import tech.cyrinix.app.core.models.CyriNixTab
import tech.cyrinix.app.viewmodel.CatalogSortOption
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

@Composable
internal fun LazyItemScope.CatalogSortFilterItem(
    selectedSort: CatalogSortOption,
    sortMenuExpanded: Boolean,
    onSortMenuExpandedChange: (Boolean) -> Unit,
    model: CyriNixAppViewModel,
    tab: CyriNixTab,
    selectedGenre: String?,
    animeMovies: Boolean
) {
    // The Box anchors the DropdownMenu, so the menu opens at the capsule's position.
    Box(contentAlignment = Alignment.TopStart) {
        // The capsule is never drawn as selected; it only labels the active sort and opens the
        // menu.
        CyriNixFilterCapsule(
            selectedSort.label,
            selected = false,
            onClick = { onSortMenuExpandedChange(true) },
            icon = { Icon(Icons.Default.SwapVert, contentDescription = null, modifier = Modifier.size(14.dp)) }
        )
        DropdownMenu(
            expanded = sortMenuExpanded,
            onDismissRequest = { onSortMenuExpandedChange(false) },
            modifier = Modifier.background(CyriNixColors.SurfaceElevated)
        ) {
            // Only the row equal to selectedSort is bold. Every row stays clickable, so picking
            // the current sort again sends the same filter a second time.
            CatalogSortOption.entries.forEach { option ->
                DropdownMenuItem(
                    text = {
                        Text(
                            option.label,
                            color = Color.White,
                            fontWeight = if (option == selectedSort) FontWeight.Bold else FontWeight.Normal
                        )
                    },
                    onClick = {
                        onSortMenuExpandedChange(false)
                        model.updateCatalogFilter(tab, selectedGenre, option, animeMovies)
                    }
                )
            }
        }
    }
}
