/*
 * Serializable cast entry whose profile image path is turned into a full image URL.
 */
package tech.cyrinix.app.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CastMember(
    val id: Int,
    val name: String,
    val character: String? = null,
    @SerialName("profile_path")
    val profilePath: String? = null,
) {
    /**
     * A null or blank path gives null, and a path starting with http is returned as is. Any other
     * path gets a leading slash if it lacks one and is then prefixed with the w185 image base, so
     * "abc.jpg" and "/abc.jpg" produce the same URL.
     */
    val profileURL: String?
        get() = profilePath?.takeIf { it.isNotBlank() }?.let { path ->
            if (path.startsWith("http")) path else "https://image.tmdb.org/t/p/w185${if (path.startsWith("/")) path else "/$path"}"
        }
}
