/*
 * Shows the empty-state message for a search that returned nothing, quoting the current query and
 * offering a button that clears the search. The composable reads the query from shared Compose
 * state, so it recomposes when the query changes.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import tech.cyrinix.app.core.designsystem.CyriNixEmptyStateView
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

internal class SearchEmptyResultsItem(
    private val viewModel: CyriNixAppViewModel,
    private val searchQuery: State<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // The query is read at composition time, so a query of abc yields a message quoting "abc".
        val msg = "We couldn't find any matches for \"" + searchQuery.value + "\". Try another title or keyword."
        // Keyed on viewModel only, so one lambda is kept across recompositions; clicking resets
        // the query to an empty string.
        val clearAction = remember(viewModel) { { viewModel.updateSearchQuery("") } }
        CyriNixEmptyStateView(
            icon = Icons.Default.Search,
            title = "No Results Found",
            message = msg,
            buttonText = "Clear Search",
            onActionClick = clearAction,
        )
    }
}
