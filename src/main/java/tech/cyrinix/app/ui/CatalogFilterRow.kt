/*
 * Builds a horizontally scrolling filter bar for one catalog tab. It starts with a sort capsule
 * that opens a dropdown, then shows either an all/movies switch (on the anime tab) or one capsule
 * per genre pill. The current sort, genre and anime flag come in as State holders and are read
 * when a capsule is clicked. Each click sends the one changed value to the view model together
 * with the current values of the others. The caller owns sortMenuExpanded, which the sort capsule
 * and the menu's dismiss handler both write.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tech.cyrinix.app.core.designsystem.CyriNixColors
import tech.cyrinix.app.core.designsystem.CyriNixFilterCapsule
import tech.cyrinix.app.core.models.CyriNixTab
import tech.cyrinix.app.viewmodel.CatalogSortOption
import tech.cyrinix.app.viewmodel.GenreFilterPill
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

@Composable
internal fun LazyItemScope.CatalogFilterRow(
    selectedSort: State<CatalogSortOption>,
    viewModel: CyriNixAppViewModel,
    tab: CyriNixTab,
    selectedGenre: State<String?>,
    animeMovies: State<Boolean>,
    genrePills: List<GenreFilterPill>,
    sortMenuExpanded: MutableState<Boolean>,
) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        item {
            val selectedSortLabel = selectedSort.value.label
            // The Box gives the dropdown menu the sort capsule as its anchor.
            Box {
                // The sort capsule is always drawn as selected because some sort is always active;
                // clicking it only opens the menu.
                CyriNixFilterCapsule(title = selectedSortLabel, selected = true, icon = { Icon(Icons.Rounded.ExpandMore, contentDescription = null, modifier = Modifier.size(16.dp)) }, onClick = { sortMenuExpanded.value = true })
                DropdownMenu(expanded = sortMenuExpanded.value, onDismissRequest = { sortMenuExpanded.value = false }) {
                    // Adds one menu entry per sort option and hands the choice to
                    // SelectCatalogSortAction, along with the menu flag and the current genre.
                    CatalogSortOption.entries.forEach { option ->
                        DropdownMenuItem(text = { Text(option.label, color = CyriNixColors.TextPrimary) }, onClick = SelectCatalogSortAction(viewModel, tab, option, sortMenuExpanded, selectedSort, selectedGenre))
                    }
                }
            }
        }
        // With 8dp spacing between items, this 4dp spacer makes the gap before the first filter 8
        // + 4 + 8 = 20dp.
        item { Spacer(modifier = Modifier.width(4.dp)) }
        // Anime gets an "all / movies" switch instead of the genre pills
        if (tab == CyriNixTab.ANIME) {
            // The two anime capsules read the same flag in opposite ways, so exactly one of them
            // is highlighted. Clicking either keeps the current genre and sort.
            item { CyriNixFilterCapsule(title = "All Anime", selected = !animeMovies.value, onClick = { viewModel.updateCatalogFilter(tab, selectedGenre.value, selectedSort.value, animeMovies = false) }) }
            item { CyriNixFilterCapsule(title = "Movies", selected = animeMovies.value, icon = { Icon(Icons.Rounded.Movie, contentDescription = null, modifier = Modifier.size(14.dp)) }, onClick = { viewModel.updateCatalogFilter(tab, selectedGenre.value, selectedSort.value, animeMovies = true) }) }
        } else {
            // A pill is highlighted when its id equals the current genre, and at most one pill can
            // match. If no id matches, no pill is highlighted.
            items(genrePills) { pill ->
                val label = pill.label
                val selected = selectedGenre.value == pill.id
                // The click passes this pill's id and the current sort, and leaves out the
                // animeMovies argument.
                CyriNixFilterCapsule(
                    title = label,
                    selected = selected,
                    onClick = { viewModel.updateCatalogFilter(tab, pill.id, selectedSort.value) },
                )
            }
        }
    }
}
