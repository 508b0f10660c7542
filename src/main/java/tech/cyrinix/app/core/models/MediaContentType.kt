/*
 * Media kinds whose serialized name matches each entry's rawValue, so the encoded form and
 * rawValue agree.
 */
package tech.cyrinix.app.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MediaContentType(val rawValue: String) {
    @SerialName("movie")
    MOVIE("movie"),

    @SerialName("tv")
    TV("tv"),

    @SerialName("anime")
    ANIME("anime"),

    @SerialName("hentai")
    HENTAI("hentai");

    /**
     * Only MOVIE gives "movie"; every other kind, anime included, gives "tv".
     */
    val tmdbPath: String
        get() = if (this == MOVIE) "movie" else "tv"
}
