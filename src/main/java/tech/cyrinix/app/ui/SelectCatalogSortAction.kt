/*
 * Wraps one sort-menu choice as a no-argument callback that passes its fixed view model, tab,
 * option, menu state and the sort and filter states to onCatalogSortSelected.
 */
package tech.cyrinix.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import tech.cyrinix.app.core.models.CyriNixTab
import tech.cyrinix.app.viewmodel.CatalogSortOption
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

internal class SelectCatalogSortAction(
    val viewModel: CyriNixAppViewModel,
    val tab: CyriNixTab,
    val option: CatalogSortOption,
    val menuExpanded: MutableState<Boolean>,
    val sortState: State<*>,
    val filterState: State<*>,
) : () -> Unit {
    override fun invoke() {
        onCatalogSortSelected(viewModel, tab, option, menuExpanded, sortState, filterState)
    }
}
