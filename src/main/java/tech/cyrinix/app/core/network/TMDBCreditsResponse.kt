package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable
import tech.cyrinix.app.core.models.CastMember

/**
 * The cast part of a TMDB credits answer.
 */
@Serializable
data class TMDBCreditsResponse(
    val cast: List<CastMember> = emptyList(),
)
