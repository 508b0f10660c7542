package tech.cyrinix.app.ui

class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * index must be in 0 until items.size, otherwise List.get throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
