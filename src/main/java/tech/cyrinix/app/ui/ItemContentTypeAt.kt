/*
 * Adapts a per-item content-type lambda into a lookup by position in a fixed list.
 */
package tech.cyrinix.app.ui

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
