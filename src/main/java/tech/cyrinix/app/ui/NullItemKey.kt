package tech.cyrinix.app.ui

/**
 * Default per-item producer for lazy list items: yields null for every item.
 */
object NullItemKey : (Any?) -> Nothing? {
    /**
     * The Nothing? return type allows only null, for any item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
