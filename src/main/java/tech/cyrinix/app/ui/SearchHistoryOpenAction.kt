/*
 * Wraps opening one media item's details as a no-argument function, bound to a view model and
 * item.
 */
package tech.cyrinix.app.ui

import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

internal class SearchHistoryOpenAction(
    private val viewModel: CyriNixAppViewModel,
    private val item: MediaItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.openMediaDetails(item)
    }
}
