/*
 * Turns a per-item content-type function into an index lookup over items for lazy lists.
 */
package tech.cyrinix.app.ui

import tech.cyrinix.app.core.models.MediaItem

class RecommendationContentTypeAt(
    private val contentType: (MediaItem) -> Any?,
    private val items: List<MediaItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
