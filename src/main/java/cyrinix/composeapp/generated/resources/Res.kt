/*
 * Res resolves this module's resource files by adding a fixed directory prefix to a relative path.
 * The nested objects are empty namespaces that resource accessors can extend.
 */
package cyrinix.composeapp.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
object Res {

    /**
     * The path is joined as is, so "drawable/a.png" becomes
     * "composeResources/cyrinix.composeapp.generated.resources/drawable/a.png". A leading
     * slash in path would produce a double slash.
     */
    @ExperimentalResourceApi
    suspend fun readBytes(path: String): ByteArray =
        readResourceBytes("composeResources/cyrinix.composeapp.generated.resources/" + path)

    @ExperimentalResourceApi
    fun getUri(path: String): String =
        getResourceUri("composeResources/cyrinix.composeapp.generated.resources/" + path)

    object drawable
    object font
    object plurals
    object string
    object array
}
