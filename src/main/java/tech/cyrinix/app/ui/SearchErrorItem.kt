/*
 * Shows the failure state for a search request, with the view model's error text or a default
 * message, and a retry button that re-submits the current query. Both query and error are read
 * from shared Compose state, so changes to either trigger recomposition.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import tech.cyrinix.app.core.designsystem.CyriNixEmptyStateView
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

internal class SearchErrorItem(
    private val viewModel: CyriNixAppViewModel,
    private val searchQuery: State<String>,
    private val searchError: State<String?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // A null error falls back to the generic message, so the view always has text to show.
        val errorMessage = searchError.value ?: "Unable to search right now."
        // The lambda is keyed on the State holder, not its value, and reads searchQuery.value only
        // when clicked, so retry sends whatever query is current at that moment.
        val onExecute = remember(viewModel, searchQuery) { { viewModel.updateSearchQuery(searchQuery.value) } }
        CyriNixEmptyStateView(
            icon = Icons.Default.Info,
            title = "Search Request Failed",
            message = errorMessage,
            buttonText = "Retry Search",
            onActionClick = onExecute,
        )
    }
}
