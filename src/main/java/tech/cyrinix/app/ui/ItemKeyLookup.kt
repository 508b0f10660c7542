package tech.cyrinix.app.ui

class ItemKeyLookup<T>(
    private val key: (Int, T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Keys by the item alone; index must be in 0 until items.size, otherwise List.get throws.
     */
    constructor(key: (T) -> Any?, items: List<T>) : this({ _, item -> key(item) }, items)

    /**
     * Passes both index and item to key; an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
