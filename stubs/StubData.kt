// The data set of the stand-in servers, read from stubs/catalog.json: the titles TmdbStub and
// AniListStub answer from, and the platform backend's application config, announcements,
// provider config items and seeded account. Dates are kept as days from the day the stubs start,
// so the app's date windows (airing now, released in the last months) always find titles.
package tech.cyrinix.stubs

import java.time.LocalDate
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
class StubCatalog(
    val genres: Map<Int, String>,
    val titles: List<StubTitle>,
    val backend: StubBackendData,
)

@Serializable
class StubTitle(
    val id: Int,
    /** "movie" or "tv", as TMDB types it (anime are Japanese animation of either type). */
    val type: String,
    val title: String,
    val originalTitle: String? = null,
    val overview: String,
    val tagline: String = "",
    val genres: List<Int>,
    /** Release of a movie, in days from today; series take their first season's. */
    val released: Int = 0,
    val voteAverage: Double,
    val voteCount: Int,
    val popularity: Double,
    val language: String,
    val country: String,
    val runtime: Int,
    val adult: Boolean = false,
    val poster: String,
    val backdrop: String,
    val cast: List<StubCast>,
    val videos: List<StubVideo> = emptyList(),
    /** Languages of the title's logos; null is a logo without text language. */
    val logos: List<String?> = emptyList(),
    val seasons: List<StubSeason> = emptyList(),
    /** Episodes of a season 0 ("Specials"), when the series has one. */
    val specials: Int = 0,
    val anilistId: Int? = null,
    val malId: Int? = null,
) {
    val isMovie: Boolean get() = type == "movie"

    fun releaseDate(today: LocalDate): LocalDate =
        today.plusDays((if (isMovie) released else seasons.first().aired).toLong())

    /** Air dates of every episode: a season's episodes air weekly from its first day. */
    fun episodeDates(today: LocalDate): List<LocalDate> = seasons.flatMap { season ->
        (0 until season.episodes).map { today.plusDays(season.aired + 7L * it) }
    }
}

@Serializable
class StubCast(val name: String, val character: String, val photo: Boolean = true)

@Serializable
class StubVideo(val key: String, val type: String = "Trailer", val site: String = "YouTube", val name: String = "Official Trailer")

@Serializable
class StubSeason(val aired: Int, val episodes: Int, val titles: List<String> = emptyList())

@Serializable
class StubBackendData(
    /** PlatformBootstrapApplicationInfo's fields, except those the stub computes per request. */
    val application: JsonObject,
    val announcements: List<JsonObject>,
    val providers: List<JsonObject>,
    val accounts: List<StubAccount> = emptyList(),
)

@Serializable
class StubAccount(val name: String, val email: String, val password: String)
