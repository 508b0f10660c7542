/*
 * Captures one media item and passes it to the view model's toggleWatchlist each time it is
 * invoked.
 */
package tech.cyrinix.app.ui

import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

internal class SearchResultWatchlistAction(
    private val viewModel: CyriNixAppViewModel,
    private val item: MediaItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleWatchlist(item)
    }
}
