/*
 * Binds one MediaItem to onSelectMedia, so calling the action with no arguments selects that item.
 */
package tech.cyrinix.app.ui

import tech.cyrinix.app.core.models.MediaItem

internal class SelectMediaAction(
    private val onSelectMedia: (MediaItem) -> Unit,
    private val item: MediaItem,
) : () -> Unit {
    override fun invoke() = onSelectMedia(item)
}
