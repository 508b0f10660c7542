package tech.cyrinix.app.ui

/**
 * Gives the content type of the item at index. Out-of-range indexes throw.
 */
class ItemContentTypeAt(
    val contentType: Function1<Any?, Any?>,
    val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
