/*
 * Content-type function that ignores its argument and always returns null.
 */
package tech.cyrinix.app.ui

object SearchItemNullType : Function1<Any?, Nothing?> {
    override fun invoke(value: Any?): Nothing? = null
}
