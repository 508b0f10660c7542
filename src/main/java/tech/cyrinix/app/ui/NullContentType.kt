package tech.cyrinix.app.ui

// Content type for list items that have none: every item maps to null.
object NullContentType : (Any?) -> Any? {
    /**
     * Returns null for any input, so every item falls into one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
