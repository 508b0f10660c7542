/*
 * Binds a media item into a no-argument callback that toggles its watchlist entry through a
 * supplied function.
 */
package tech.cyrinix.app.ui

import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

internal class ToggleWatchlistAction(
    private val onToggleWatchlist: (MediaItem) -> Unit,
    private val item: MediaItem,
) : () -> Unit {
    /**
     * This constructor uses the view model's toggleWatchlist as the toggle function.
     */
    constructor(viewModel: CyriNixAppViewModel, item: MediaItem) : this(viewModel::toggleWatchlist, item)

    override fun invoke() = onToggleWatchlist(item)
}
