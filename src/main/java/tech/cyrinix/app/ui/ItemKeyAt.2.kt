package tech.cyrinix.app.ui

/**
 * Gives the key of the item at idx. Out-of-range indexes throw.
 */
class ItemKeyAt(
    val key: Function1<Any?, Any?>,
    val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(idx: Int): Any? = key(items[idx])
}
