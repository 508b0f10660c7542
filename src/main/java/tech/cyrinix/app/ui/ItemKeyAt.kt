/*
 * Turns a per-item key lambda into a key lookup by position in a list.
 */
package tech.cyrinix.app.ui

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
