package tech.cyrinix.app.core.models

import kotlinx.serialization.Serializable

/** Bundle payload for home rails. */
@Serializable
data class HomeCatalogBundle(
    val heroSpotlight: List<MediaItem>,
    val topTenToday: List<MediaItem>,
    val trendingTV: List<MediaItem>,
    val bingeWorthyTV: List<MediaItem>,
    val awardWinners: List<MediaItem>,
    val actionBlockbusters: List<MediaItem>,
    val popularMovies: List<MediaItem>,
    val animeSimulcasts: List<MediaItem>,
    val topRatedAnime: List<MediaItem>,
)
