package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

/**
 * The videos of a title; site and type pick the YouTube trailer.
 */
@Serializable
data class TMDBVideoResponse(
    val results: List<TMDBVideoItem> = emptyList(),
)

@Serializable
data class TMDBVideoItem(
    val key: String,
    val site: String = "",
    val type: String = "",
)
