package tech.cyrinix.app.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A title as TMDB's /{type}/{id} answers it. Movies have no seasons.
 */
@Serializable
data class MediaDetails(
    val id: Int,
    val title: String? = null,
    val name: String? = null,
    val overview: String? = null,
    val tagline: String? = null,
    val runtime: Int? = null,
    val status: String? = null,
    @SerialName("number_of_seasons") val numberOfSeasons: Int? = null,
    val seasons: List<SeasonSummary> = emptyList(),
) {
    /**
     * Seasons the selector offers: specials (season 0) and seasons without episodes are left out.
     */
    val validSeasons: List<SeasonSummary>
        get() = seasons.filter { it.seasonNumber > 0 && it.episodeCount > 0 }
}
