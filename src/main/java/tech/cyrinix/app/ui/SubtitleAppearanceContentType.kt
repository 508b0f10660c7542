/*
 * Maps an index to the content type computed for its item in items.
 */
package tech.cyrinix.app.ui

private class SubtitleAppearanceContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
