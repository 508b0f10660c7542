/*
 * Binds a media item into a no-argument callback that starts the cinema player for it, always with
 * the fixed arguments 1 and 1.
 */
package tech.cyrinix.app.ui

import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

private class PlayAction(
    private val viewModel: CyriNixAppViewModel,
    private val item: MediaItem,
) : () -> Unit {
    override fun invoke() = viewModel.launchCinemaPlayer(item, 1, 1)
}
