/*
 * Zero-argument callback that toggles one fixed media item in the view model's watchlist.
 */
package tech.cyrinix.app.ui

import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

internal class WatchlistToggleAction(
    private val viewModel: CyriNixAppViewModel,
    private val item: MediaItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleWatchlist(item)
    }
}
