/*
 * Maps an index to the key computed for its item in items.
 */
package tech.cyrinix.app.ui

private class SubtitleAppearanceKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
