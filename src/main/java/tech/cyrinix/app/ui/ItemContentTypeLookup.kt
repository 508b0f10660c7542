package tech.cyrinix.app.ui

class ItemContentTypeLookup<T>(private val items: List<T>) : (Int) -> Any? {
    /**
     * Always returns null, so all items share one content type; a bad index still throws.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
