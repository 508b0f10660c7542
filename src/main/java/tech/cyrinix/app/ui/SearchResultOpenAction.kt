/*
 * Packages a tap on one search result as a callable that opens its details through the bound view
 * model.
 */
package tech.cyrinix.app.ui

import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

internal class SearchResultOpenAction(
    private val viewModel: CyriNixAppViewModel,
    private val item: MediaItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.openMediaDetails(item)
    }
}
