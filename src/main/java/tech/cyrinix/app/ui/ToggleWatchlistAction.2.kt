package tech.cyrinix.app.ui

import tech.cyrinix.app.core.models.MediaItem

/**
 * Fixes one item to the callback; every call forwards that item.
 */
private class ToggleWatchlistAction(
    private val onToggleWatchlist: (MediaItem) -> Unit,
    private val item: MediaItem,
) : () -> Unit {
    override fun invoke() = onToggleWatchlist(item)
}
