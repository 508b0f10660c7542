package tech.cyrinix.app.ui

/**
 * Key function that returns null for every item, whatever its value.
 */
object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
