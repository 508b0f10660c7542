package tech.cyrinix.app.ui

/**
 * Gives every item a null key, whatever the item is.
 */
internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
