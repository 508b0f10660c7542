/*
 * Function object that maps every item, including null, to a null key.
 */
package tech.cyrinix.app.ui

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
