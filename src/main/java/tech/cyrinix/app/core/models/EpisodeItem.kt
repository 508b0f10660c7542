package tech.cyrinix.app.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One episode of a TMDB season. A blank still path gives a null stillURL.
 */
@Serializable
data class EpisodeItem(
    @SerialName("episode_number") val episodeNumber: Int,
    @SerialName("season_number") val seasonNumber: Int,
    val name: String = "",
    val overview: String? = null,
    @SerialName("still_path") val stillPath: String? = null,
) {
    val stillURL: String?
        get() = stillPath?.takeIf { it.isNotBlank() }?.let { path ->
            if (path.startsWith("http")) path else "https://image.tmdb.org/t/p/w300${if (path.startsWith("/")) path else "/$path"}"
        }
}
