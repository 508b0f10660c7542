/*
 * Turns a per-item key function into an index lookup over items for lazy lists.
 */
package tech.cyrinix.app.ui

import tech.cyrinix.app.core.models.MediaItem

class RecommendationKeyAt(
    private val key: (MediaItem) -> Any,
    private val items: List<MediaItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
