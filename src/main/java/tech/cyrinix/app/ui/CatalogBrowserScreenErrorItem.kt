/*
 * Renders a catalog's error row: a 96 dp spacer, then an empty-state view whose Try Again button
 * asks the view model to reload this tab's catalog.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tech.cyrinix.app.core.designsystem.CyriNixEmptyStateView
import tech.cyrinix.app.core.models.CyriNixTab
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

internal class CatalogBrowserScreenErrorItem(
    val title: String,
    val viewModel: CyriNixAppViewModel,
    val tab: CyriNixTab,
    val catalogError: State<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Spacer(modifier = Modifier.height(96.dp))
        // The local title shadows the property, so this.title is needed; a title of Movies yields
        // Unable to Load Movies.
        val title = "Unable to Load ${this.title}"
        // A null error falls back to the fixed message.
        val subtitle = catalogError.value ?: "Could not load catalog metadata."
        val onAction: () -> Unit = { viewModel.loadCatalog(tab, true) }
        CyriNixEmptyStateView(Icons.Default.Info, title, subtitle, "Try Again", onAction)
    }
}
