/*
 * Res resolves the design-system module's resource files under its own directory prefix. readBytes
 * suspends while reading the bytes, while getUri returns a location string without reading
 * anything.
 */
package cyrinix.core.designsystem.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
object Res {

    /**
     * The prefix differs from the app module's, so each module's Res only reaches its own files.
     * The path is appended unchanged.
     */
    @ExperimentalResourceApi
    suspend fun readBytes(path: String): ByteArray =
        readResourceBytes("composeResources/cyrinix.core.designsystem.generated.resources/" + path)

    @ExperimentalResourceApi
    fun getUri(path: String): String =
        getResourceUri("composeResources/cyrinix.core.designsystem.generated.resources/" + path)

    object drawable
    object font
    object plurals
    object string
    object array
}
