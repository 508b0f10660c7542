/*
 * Binds a view model and one media item into a no-argument callback that opens that item's
 * details.
 */
package tech.cyrinix.app.ui

import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

private class OpenDetailsAction(
    private val viewModel: CyriNixAppViewModel,
    private val item: MediaItem,
) : () -> Unit {
    override fun invoke() = viewModel.openMediaDetails(item)
}
