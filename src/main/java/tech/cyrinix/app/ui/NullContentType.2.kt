package tech.cyrinix.app.ui

/**
 * Gives every item the same null content type, so all items share one reuse pool.
 */
private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
