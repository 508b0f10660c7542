/*
 * Turns an index into contentType(items[index]). The one-argument constructor yields null for
 * every index.
 */
package tech.cyrinix.app.ui

class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    constructor(items: List<T>) : this({ null }, items)

    override fun invoke(index: Int): Any? = contentType(items[index])
}
