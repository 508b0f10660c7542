/*
 * Draws the Movies capsule, highlighted while animeMovies is true; a click keeps the current sort,
 * clears the genre and sets animeMovies to true through updateCatalogFilter.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import tech.cyrinix.app.core.designsystem.CyriNixFilterCapsule
import tech.cyrinix.app.core.models.CyriNixTab
import tech.cyrinix.app.viewmodel.CatalogSortOption
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

@Composable
internal fun LazyItemScope.MoviesFilterItem(
    model: CyriNixAppViewModel,
    tab: CyriNixTab,
    selectedSort: CatalogSortOption,
    animeMovies: Boolean
) {
    CyriNixFilterCapsule(
        title = "Movies",
        selected = animeMovies,
        onClick = { model.updateCatalogFilter(tab, null, selectedSort, true) }
    )
}
