/*
 * Draws the Series capsule, the counterpart of the Movies one: it is highlighted while animeMovies
 * is false, and a click keeps the sort, clears the genre and sets animeMovies to false.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import tech.cyrinix.app.core.designsystem.CyriNixFilterCapsule
import tech.cyrinix.app.core.models.CyriNixTab
import tech.cyrinix.app.viewmodel.CatalogSortOption
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

@Composable
internal fun LazyItemScope.SeriesFilterItem(
    model: CyriNixAppViewModel,
    tab: CyriNixTab,
    selectedSort: CatalogSortOption,
    animeMovies: Boolean
) {
    CyriNixFilterCapsule(
        title = "Series",
        selected = !animeMovies,
        onClick = { model.updateCatalogFilter(tab, null, selectedSort, false) }
    )
}
