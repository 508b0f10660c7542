/*
 * Groups one title's details, cast, episodes, recommendations and trailer key into a single
 * serializable value.
 */
package tech.cyrinix.app.core.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when any field is absent.
 */
@Serializable
data class MediaDetailBundle(
    val details: MediaDetails? = null,
    val cast: List<CastMember> = emptyList(),
    val episodes: List<EpisodeItem> = emptyList(),
    val recommendations: List<MediaItem> = emptyList(),
    val trailerKey: String? = null
)
