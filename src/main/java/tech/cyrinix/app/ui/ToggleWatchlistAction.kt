package tech.cyrinix.app.ui

import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

/**
 * The item is fixed at construction, so every call passes that same item to toggleWatchlist.
 */
private class ToggleWatchlistAction(
    private val viewModel: CyriNixAppViewModel,
    private val item: MediaItem,
) : () -> Unit {
    override fun invoke() = viewModel.toggleWatchlist(item)
}
