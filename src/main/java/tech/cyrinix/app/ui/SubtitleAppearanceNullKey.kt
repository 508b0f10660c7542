/*
 * Returns null for every argument it is given, ignoring the value.
 */
package tech.cyrinix.app.ui

private object SubtitleAppearanceNullKey :
    (Any) -> Any? {
    override fun invoke(it: Any) = null
}
