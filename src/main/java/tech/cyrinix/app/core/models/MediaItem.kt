/*
 * Models one catalog entry decoded from snake_case JSON and derives display strings from its raw
 * fields. Most getters fall back through several fields and then to fixed text, so only the year,
 * the three image URLs and the secondary genre can be null. resolvedContentType classifies the
 * item on each call and drives the badge, the genre fallbacks, the genre line, the status badge
 * and the TMDB path. GENRE_NAME_MAP turns genre ids into names for the two genre getters.
 */
package tech.cyrinix.app.core.models

import kotlin.math.roundToInt
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; every other key may be absent from the JSON and then decodes as null.
 */
@Serializable
data class MediaItem(
    val id: Int,
    @SerialName("anilist_id") val anilistId: Int? = null,
    @SerialName("mal_id") val malId: Int? = null,
    val title: String? = null,
    val name: String? = null,
    val overview: String? = null,
    @SerialName("poster_path") val posterPath: String? = null,
    @SerialName("backdrop_path") val backdropPath: String? = null,
    @SerialName("vote_average") val voteAverage: Double? = null,
    @SerialName("release_date") val releaseDate: String? = null,
    @SerialName("first_air_date") val firstAirDate: String? = null,
    @SerialName("media_type") val mediaType: String? = null,
    @SerialName("is_hentai") val isHentai: Boolean? = null,
    @SerialName("episode_count") val episodeCount: Int? = null,
    val tags: List<String>? = null,
    @SerialName("genre_ids") val genreIds: List<Int>? = null,
    @SerialName("original_language") val originalLanguage: String? = null,
    val adult: Boolean? = null
) {
    /**
     * A blank title falls through to name, and a blank name falls through to the fixed
     * placeholder.
     */
    val displayTitle: String
        get() = if (!title.isNullOrBlank()) title else if (!name.isNullOrBlank()) name else "Untitled"

    val displayOverview: String
        get() = if (!overview.isNullOrBlank()) overview.trim() else "Stream in 4K Ultra HD with multi-server adaptive playback on CyriNix."

    val displayYear: String?
        get() {
            // releaseDate wins whenever it is non-null, even if it is empty, so firstAirDate is
            // read only when releaseDate is null; "2021-05-01" gives "2021", and anything under
            // four characters gives null.
            val date = releaseDate ?: firstAirDate ?: ""
            return if (date.length >= 4) date.take(4) else null
        }

    val ratingText: String
        get() {
            val v = voteAverage ?: 0.0
            if (v <= 0) return "NEW"
            // Rounds to whole tenths and prints them with integer math, so 7.86 becomes 79 and
            // prints "7.9", while 8.0 prints "8.0" rather than "8". Missing, zero or negative
            // ratings show NEW instead.
            val rounded = (v * 10).roundToInt()
            return "${rounded / 10}.${rounded % 10}"
        }

    val matchScore: Int
        get() {
            // A missing rating counts as 7.8, giving 90; the result is clamped to 84..99, so 5.0
            // (62) gives 84 and 9.5 (107) gives 99.
            val v = voteAverage ?: 7.8
            val score = (v * 10.0 + 12.0).toInt()
            return Math.min(99, Math.max(84, score))
        }

    val posterURL: String?
        get() {
            // URLs starting with http pass through unchanged; relative paths get a leading slash
            // if missing, so "abc.jpg" becomes the w500 URL ending in "/abc.jpg".
            val path = posterPath?.takeIf { it.isNotBlank() } ?: return null
            if (path.startsWith("http")) return path
            return "https://image.tmdb.org/t/p/w500${if (path.startsWith("/")) path else "/$path"}"
        }

    val backdropURL: String?
        get() {
            // Same path rules as posterURL at width w780; with no usable backdrop it falls back to
            // the poster URL, which uses w500.
            val path = backdropPath?.takeIf { it.isNotBlank() }
            if (path != null) {
                if (path.startsWith("http")) return path
                return "https://image.tmdb.org/t/p/w780${if (path.startsWith("/")) path else "/$path"}"
            }
            return posterURL
        }

    val heroBackdropURL: String?
        get() {
            // Like backdropURL but at w1280, with the same poster fallback.
            val path = backdropPath?.takeIf { it.isNotBlank() }
            if (path != null) {
                if (path.startsWith("http")) return path
                return "https://image.tmdb.org/t/p/w1280${if (path.startsWith("/")) path else "/$path"}"
            }
            return posterURL
        }

    // TMDB's path: movies (and anime films, whose mediaType is "movie") are under movie, all else
    // under tv.
    val tmdbPath: String
        get() = if (mediaType == "movie") "movie" else resolvedContentType.tmdbPath

    val resolvedContentType: MediaContentType
        get() {
            // Checks run in priority order: the hentai flag or type first, then an explicit anime
            // type, then genre id 16 ("Animation" in GENRE_NAME_MAP) with Japanese original
            // language, then TV by type or by having only a first air date; anything else is a
            // movie.
            if (isHentai == true || mediaType == "hentai") return MediaContentType.HENTAI
            if (mediaType == "anime") return MediaContentType.ANIME
            if (genreIds?.contains(16) == true && originalLanguage == "ja") return MediaContentType.ANIME
            if (mediaType == "tv" || (firstAirDate != null && releaseDate == null)) return MediaContentType.TV
            return MediaContentType.MOVIE
        }

    val badgeText: String
        get() = when (resolvedContentType) {
            MediaContentType.HENTAI -> "18+ UNCENSORED"
            MediaContentType.ANIME -> "ANIME"
            MediaContentType.TV -> "TV SHOW"
            MediaContentType.MOVIE -> "MOVIE"
        }

    /**
     * The first tag wins if non-blank; an empty tag list falls through to genre ids. There the
     * first id found in GENRE_NAME_MAP wins, so [99999, 18] gives "Drama"; if none map, TV gets
     * "Drama" and every other type, anime included, gets "Action". With no ids, the name comes
     * from the content type.
     */
    val primaryGenreName: String
        get() = tags?.firstOrNull()?.takeIf { it.isNotBlank() }
            ?: genreIds?.takeIf { it.isNotEmpty() }?.let { ids ->
                // Known genre ids win; otherwise fall back by content type
                ids.firstNotNullOfOrNull { GENRE_NAME_MAP[it] }
                    ?: if (resolvedContentType == MediaContentType.TV) "Drama" else "Action"
            }
            ?: when (resolvedContentType) {
                MediaContentType.HENTAI -> "Uncensored"
                MediaContentType.TV -> "Drama"
                MediaContentType.ANIME -> "Anime"
                MediaContentType.MOVIE -> "Action"
            }

    val secondaryGenreName: String?
        get() {
            val ids = genreIds ?: return null
            if (ids.size <= 1) return null
            val primary = primaryGenreName
            // Always skips the first id, then returns the first later id whose mapped name differs
            // from primaryGenreName, so [16, 10765] gives "Sci-Fi" but [28, 10759] gives null
            // because both map to "Action". If the primary came from tags, names are compared
            // against that tag.
            return ids.drop(1).firstNotNullOfOrNull { id ->
                GENRE_NAME_MAP[id]?.takeIf { it != primary }
            }
        }

    val appleTVGenreLine: String
        get() {
            val typeLine = when (resolvedContentType) {
                MediaContentType.ANIME -> "Anime"
                MediaContentType.TV -> "TV Show"
                MediaContentType.HENTAI -> "18+ Series"
                MediaContentType.MOVIE -> "Movie"
            }
            // For example "Anime · Animation · Sci-Fi"; without a secondary name only the type and
            // primary are joined.
            val secondary = secondaryGenreName
            return if (secondary != null) {
                "$typeLine · $primaryGenreName · $secondary"
            } else {
                "$typeLine · $primaryGenreName"
            }
        }

    val appleTVStatusBadge: String
        get() = when (resolvedContentType) {
            MediaContentType.ANIME -> "All Episodes Now Available"
            MediaContentType.TV -> "All Episodes Now Available"
            MediaContentType.HENTAI -> "Uncensored Episodes Available"
            MediaContentType.MOVIE -> "Now Streaming in 4K HDR"
        }

    companion object {
        /**
         * Distinct ids can share a name (28 and 10759, 878 and 10765, 53 and 10768), and
         * secondaryGenreName compares names, so such pairs never show the same genre twice.
         */
        val GENRE_NAME_MAP = mapOf(
            28   to "Action",    12   to "Adventure",   16   to "Animation",
            35   to "Comedy",    80   to "Crime",        99   to "Documentary",
            18   to "Drama",     10751 to "Family",      14   to "Fantasy",
            36   to "History",   27   to "Horror",       10402 to "Music",
            9648 to "Mystery",   10749 to "Romance",     878  to "Sci-Fi",
            10770 to "TV Movie", 53    to "Thriller",    10752 to "War",
            37   to "Western",  10759 to "Action",      10762 to "Kids",
            10765 to "Sci-Fi",   10768 to "Thriller"
        )
    }
}
