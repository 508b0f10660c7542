/*
 * A serializable season record whose snake_case JSON keys map onto camelCase properties; a missing
 * poster_path decodes as null.
 */
package tech.cyrinix.app.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SeasonSummary(
    val id: Int,
    val name: String,
    @SerialName("season_number") val seasonNumber: Int,
    @SerialName("episode_count") val episodeCount: Int,
    @SerialName("poster_path") val posterPath: String? = null
)
