/*
 * Maps a list index to the key computed for the item there.
 */
package tech.cyrinix.app.ui

private class ItemKeyOf(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
