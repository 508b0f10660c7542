package tech.cyrinix.app.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One page of a TMDB v3 list answer.
 */
@Serializable
data class TMDBPageResponse<T>(
    val results: List<T> = emptyList(),
    val page: Int = 1,
    @SerialName("total_pages") val totalPages: Int = 1,
)
