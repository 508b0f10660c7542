// Stand-in for the TMDB v3 API (https://api.themoviedb.org/3 and https://api.tmdb.org/3) that
// CyriNixNetworkService calls: trending, now playing, discover, search, details,
// recommendations, credits, videos, images and seasons, computed from stubs/catalog.json. Any
// api_key is accepted; unknown ids answer 404 with TMDB's error body.
package tech.cyrinix.stubs

import java.time.LocalDate
import kotlin.math.max
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class TmdbStub(private val data: StubCatalog, private val today: LocalDate) {
    private val pageSize = 20

    fun handle(request: StubRequest): StubResponse {
        val path = request.path.removeSuffix("/")
        // Any api_key, or none, is accepted, whereas TMDB answers 401 for a missing or invalid
        // key; the language parameter is ignored as well, so no text is ever localized.
        if (request.method != "GET" || !path.startsWith("/3/")) return notFound()
        val q = request.query
        val parts = path.removePrefix("/3/").split('/')
        return when {
            // The time window in parts[2] is not checked, so day and week give the same list.
            parts.size == 3 && parts[0] == "trending" && parts[1] in setOf("all", "movie", "tv") -> page(
                data.titles.filter { (parts[1] == "all" || it.type == parts[1]) && !it.adult && !it.releaseDate(today).isAfter(today) }
                    .sortedByDescending { it.popularity },
                q,
            )
            parts == listOf("movie", "now_playing") -> {
                val from = today.minusDays(45)
                page(
                    data.titles.filter { it.isMovie && !it.adult && it.releaseDate(today) in from..today }
                        .sortedByDescending { it.popularity },
                    q,
                ) { putJsonObject("dates") { put("minimum", from.toString()); put("maximum", today.toString()) } }
            }
            parts.size == 2 && parts[0] == "discover" && parts[1] in setOf("movie", "tv") -> discover(parts[1], q)
            // Only titles are searched, by substring of title or original title, so no people ever
            // appear in the results, unlike TMDB's multi search.
            parts == listOf("search", "multi") -> {
                val query = q["query"].orEmpty().trim().lowercase()
                page(
                    data.titles.filter { title ->
                        query.isNotEmpty() && (q["include_adult"] == "true" || !title.adult) &&
                            listOfNotNull(title.title, title.originalTitle).any { query in it.lowercase() }
                    }.sortedByDescending { it.popularity },
                    q,
                )
            }
            parts.size >= 2 && parts[0] in setOf("movie", "tv") -> {
                val title = data.titles.firstOrNull { it.type == parts[0] && it.id.toString() == parts[1] } ?: return notFound()
                when {
                    parts.size == 2 -> StubResponse(200, details(title))
                    parts.size == 3 && parts[2] == "recommendations" -> page(recommendations(title), q)
                    parts.size == 3 && parts[2] == "credits" -> StubResponse(200, credits(title))
                    parts.size == 3 && parts[2] == "videos" -> StubResponse(200, videos(title))
                    parts.size == 3 && parts[2] == "images" -> StubResponse(200, images(title, q["include_image_language"]))
                    parts.size == 4 && parts[0] == "tv" && parts[2] == "season" ->
                        season(title, parts[3].toIntOrNull() ?: return notFound())?.let { StubResponse(200, it) } ?: notFound()
                    else -> notFound()
                }
            }
            else -> notFound()
        }
    }

    private fun notFound() = error(404, 34, "The resource you requested could not be found.")

    private fun error(status: Int, code: Int, message: String) = StubResponse(
        status,
        buildJsonObject { put("success", false); put("status_code", code); put("status_message", message) },
    )

    /** One page of 20, with TMDB's page, total_pages and total_results. */
    private fun page(titles: List<StubTitle>, q: Map<String, String>, extra: JsonObjectBuilder.() -> Unit = {}): StubResponse {
        val page = q["page"]?.toIntOrNull() ?: if (q["page"] == null) 1 else 0
        if (page !in 1..500) return error(400, 22, "Invalid page: Pages start at 1 and max at 500. They are expected to be an integer.")
        return StubResponse(200, buildJsonObject {
            put("page", page)
            put("results", JsonArray(titles.drop((page - 1) * pageSize).take(pageSize).map { listItem(it) }))
            put("total_pages", max(1, (titles.size + pageSize - 1) / pageSize))
            put("total_results", titles.size)
            extra()
        })
    }

    /**
     * Only the parameters read below filter the titles; any other discover parameter, such as
     * region or with_original_language, is ignored here while TMDB applies it.
     */
    private fun discover(type: String, q: Map<String, String>): StubResponse {
        fun date(name: String) = q[name]?.takeIf { it.isNotBlank() }?.let { LocalDate.parse(it) }
        fun LocalDate.within(prefix: String) =
            date("$prefix.gte")?.let { !isBefore(it) } != false && date("$prefix.lte")?.let { !isAfter(it) } != false
        // "," joins genres with AND, "|" with OR.
        val withGenres = q["with_genres"]?.split(',')?.map { group -> group.split('|').mapNotNull { it.trim().toIntOrNull() } }.orEmpty()
        val withoutGenres = q["without_genres"]?.split(',', '|')?.mapNotNull { it.trim().toIntOrNull() }.orEmpty()
        val countries = q["with_origin_country"]?.split('|', ',')?.map { it.trim().uppercase() }
        val minVotes = q["vote_count.gte"]?.toDoubleOrNull() ?: 0.0
        val matches = data.titles.filter { title ->
            val released = title.releaseDate(today)
            title.type == type &&
                !title.adult &&
                withGenres.all { group -> group.any { it in title.genres } } &&
                withoutGenres.none { it in title.genres } &&
                (countries == null || title.country in countries) &&
                title.voteCount >= minVotes &&
                if (type == "movie") {
                    released.within("primary_release_date")
                } else {
                    released.within("first_air_date") &&
                        (date("air_date.gte") == null && date("air_date.lte") == null || title.episodeDates(today).any { it.within("air_date") })
                }
        }
        // The app sorts by vote_average.desc or popularity.desc.
        val key: (StubTitle) -> Double = if (q["sort_by"] == "vote_average.desc") { t -> t.voteAverage } else { t -> t.popularity }
        // Any sort_by other than vote_average.desc sorts by popularity, where TMDB honours each of
        // its sort orders.
        return page(matches.sortedBy(key).reversed(), q)
    }

    /** Titles of the same type that share genres, the most shared first. */
    private fun recommendations(title: StubTitle): List<StubTitle> = data.titles
        .filter { it.id != title.id && it.type == title.type && !it.adult && it.genres.any { g -> g in title.genres } }
        .sortedWith(compareByDescending<StubTitle> { other -> other.genres.count { it in title.genres } }.thenByDescending { it.popularity })

    private fun listItem(title: StubTitle): JsonObject = buildJsonObject {
        put("id", title.id)
        put("media_type", title.type)
        put(if (title.isMovie) "title" else "name", title.title)
        put(if (title.isMovie) "original_title" else "original_name", title.originalTitle ?: title.title)
        put(if (title.isMovie) "release_date" else "first_air_date", title.releaseDate(today).toString())
        put("overview", title.overview)
        put("poster_path", title.poster)
        put("backdrop_path", title.backdrop)
        put("vote_average", title.voteAverage)
        put("vote_count", title.voteCount)
        put("popularity", title.popularity)
        putJsonArray("genre_ids") { title.genres.forEach { add(it) } }
        put("original_language", title.language)
        putJsonArray("origin_country") { add(title.country) }
        put("adult", title.adult)
    }

    private fun details(title: StubTitle): JsonObject {
        val dates = title.episodeDates(today)
        return JsonObject(listItem(title) - "genre_ids" - "media_type" + buildJsonObject {
            putJsonArray("genres") { title.genres.forEach { id -> addJsonObject { put("id", id); put("name", data.genres[id] ?: "Other") } } }
            put("tagline", title.tagline)
            if (title.isMovie) {
                put("runtime", title.runtime)
                put("status", if (title.releaseDate(today).isAfter(today)) "Post Production" else "Released")
            } else {
                val aired = dates.filter { !it.isAfter(today) }
                putJsonArray("episode_run_time") { add(title.runtime) }
                put("number_of_seasons", title.seasons.size)
                put("number_of_episodes", title.seasons.sumOf { it.episodes })
                put("last_air_date", aired.maxOrNull()?.toString())
                put("in_production", dates.any { it.isAfter(today) })
                put("status", if (dates.any { it.isAfter(today) }) "Returning Series" else "Ended")
                putJsonArray("seasons") {
                    ((if (title.specials > 0) 0 else 1)..title.seasons.size).forEach { number -> add(seasonSummary(title, number)) }
                }
            }
        })
    }

    private fun seasonSummary(title: StubTitle, number: Int): JsonObject = buildJsonObject {
        val season = title.seasons.getOrNull(number - 1)
        put("id", title.id * 100 + number)
        put("name", if (number == 0) "Specials" else "Season $number")
        put("season_number", number)
        put("episode_count", season?.episodes ?: title.specials)
        put("air_date", today.plusDays((season ?: title.seasons.first()).aired.toLong()).toString())
        put("poster_path", if (number == 0) null else "/poster-${title.id}-s$number.png")
        put("overview", if (number == 0) "Extras of ${title.title}." else "Season $number of ${title.title}.")
    }

    private fun season(title: StubTitle, number: Int): JsonObject? {
        if (number < 0 || number > title.seasons.size || number == 0 && title.specials == 0) return null
        val season = title.seasons.getOrNull(number - 1)
        val count = season?.episodes ?: title.specials
        val start = (season ?: title.seasons.first()).aired.toLong()
        return JsonObject(seasonSummary(title, number) - "episode_count" + buildJsonObject {
            putJsonArray("episodes") {
                (1..count).forEach { episode ->
                    addJsonObject {
                        put("id", title.id * 10_000 + number * 100 + episode)
                        put("episode_number", episode)
                        put("season_number", number)
                        put("name", season?.titles?.getOrNull(episode - 1) ?: "Episode $episode")
                        put("overview", "${title.title}, season $number, episode $episode.")
                        put("air_date", today.plusDays(start + 7L * (episode - 1)).toString())
                        put("runtime", title.runtime)
                        put("still_path", "/still-${title.id}-s${number}e$episode.png")
                        put("vote_average", title.voteAverage)
                    }
                }
            }
        })
    }

    private fun credits(title: StubTitle): JsonObject = buildJsonObject {
        put("id", title.id)
        putJsonArray("cast") {
            title.cast.forEachIndexed { index, member ->
                // A person keeps one id through all their roles, as on TMDB.
                val id = title.id * 100 + title.cast.indexOfFirst { it.name == member.name } + 1
                addJsonObject {
                    put("id", id)
                    put("name", member.name)
                    put("original_name", member.name)
                    put("character", member.character)
                    put("profile_path", if (member.photo) "/profile-$id.png" else null)
                    put("known_for_department", "Acting")
                    put("order", index)
                }
            }
        }
        // Crew is always empty, where TMDB lists a title's crew.
        putJsonArray("crew") {}
    }

    private fun videos(title: StubTitle): JsonObject = buildJsonObject {
        put("id", title.id)
        putJsonArray("results") {
            title.videos.forEachIndexed { index, video ->
                addJsonObject {
                    put("id", "${title.id}v$index")
                    // Every video is marked English and official, where TMDB gives each video's
                    // own language and flag.
                    put("iso_639_1", "en")
                    put("key", video.key)
                    put("name", video.name)
                    put("site", video.site)
                    put("type", video.type)
                    put("official", true)
                }
            }
        }
    }

    /** Logos (filtered by include_image_language, "null" meaning without language), one poster and one backdrop. */
    private fun images(title: StubTitle, languages: String?): JsonObject = buildJsonObject {
        val wanted = languages?.split(',')?.map { it.trim() }
        fun image(path: String, language: String?, width: Int, height: Int) = buildJsonObject {
            put("file_path", path)
            put("iso_639_1", language)
            put("width", width)
            put("height", height)
            put("aspect_ratio", width.toDouble() / height)
            // Every image gets a fixed vote_average of 5.0, and only one poster and one backdrop
            // are given, where TMDB lists all of a title's images with their real votes.
            put("vote_average", 5.0)
        }
        put("id", title.id)
        putJsonArray("logos") {
            title.logos.filter { wanted == null || (it ?: "null") in wanted }
                .forEach { add(image("/logo-${title.id}-${it ?: "xx"}.png", it, 500, 160)) }
        }
        putJsonArray("posters") { add(image(title.poster, title.language, 500, 750)) }
        putJsonArray("backdrops") { add(image(title.backdrop, null, 1280, 720)) }
    }
}
