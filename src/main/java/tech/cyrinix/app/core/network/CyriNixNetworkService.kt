/*
 * Fetches TMDB catalog data for the home screen, browse pages, search, title details and logos,
 * and looks up AniList ids by title. TMDB GETs made here go through tmdbGet, which tries the two
 * base URLs in the order set by preferredBaseIndex and moves that index to whichever base last
 * answered. The row fetchers build helper objects that are given this service. fetchHomeBundle
 * runs nine row requests in parallel and passes each result through deduplicateAndFilter. When a
 * narrow row comes back empty, it falls back to a broader one. The built bundle is kept in three
 * cache fields, which clearAllCaches resets together.
 */
package tech.cyrinix.app.core.network

import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.todayIn
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import tech.cyrinix.app.core.models.EpisodeItem
import tech.cyrinix.app.core.models.HomeCatalogBundle
import tech.cyrinix.app.core.models.MediaDetailBundle
import tech.cyrinix.app.core.models.MediaItem

/**
 * The TMDB v3 catalog client. Every request tries the preferred base URL first, then the other
 * one, and remembers the one that answered.
 */
class CyriNixNetworkService(internal val apiKey: String) {

    /**
     * Unknown keys are skipped, so TMDB answers with fields the models lack still decode. The same
     * parser backs the client's content negotiation and the manual decoding done by tmdbGet,
     * fetchSeasonEpisodes, fetchLogoURL and resolveAnimeExternalIds.
     */
    internal val jsonParser = Json { ignoreUnknownKeys = true }

    /**
     * One client serves both the TMDB GETs and the AniList POST.
     */
    internal val client = HttpClient {
        install(ContentNegotiation) {
            json(jsonParser)
        }
    }

    /**
     * preferredBaseIndex chooses between exactly these two entries, so their order matters.
     */
    internal val tmdbBaseURLs = listOf("https://api.themoviedb.org/3", "https://api.tmdb.org/3")

    /**
     * tmdbGet tries index 1 first for any value other than 0. It writes this field only after an
     * answer from that base has decoded.
     */
    internal var preferredBaseIndex = 0

    /**
     * The three cache fields are written together at the end of fetchHomeBundle. A timestamp of 0
     * always fails the one-hour test in isHomeCacheValid.
     */
    private var cachedHomeBundle: HomeCatalogBundle? = null
    private var cachedHomeDayKey: String? = null
    private var cachedHomeTimestampMs = 0L

    // The home bundle is kept for the day it was built, and at most an hour, as the _cb key of
    // the requests changes every hour.
    private fun isHomeCacheValid(): Boolean =
        cachedHomeBundle != null && cachedHomeDayKey == currentDayKey() &&
            Clock.System.now().toEpochMilliseconds() - cachedHomeTimestampMs < 3_600_000L

    /**
     * Each call builds a fresh helper for this service and invokes it right away.
     */
    suspend fun fetchTrendingMovies() = TrendingMoviesDeferred(this)()

    suspend fun fetchTrendingTv() = TrendingTVDeferred(this)()

    suspend fun fetchActionMovies(past18m: String, future7d: String) = ActionMoviesDeferred(this, past18m, future7d)()

    suspend fun fetchAiringDramaTv(past45d: String, future7d: String, past3y: String) =
        AiringDramaTVDeferred(this, past45d, future7d, past3y)()

    /**
     * The anime helpers take a CoroutineScope when invoked; wrapping them in coroutineScope makes
     * their child work finish before this returns.
     */
    suspend fun fetchAnimeSimulcast(past45d: String, future7d: String, past3y: String) =
        coroutineScope { AnimeSimulcastDeferred(this@CyriNixNetworkService, past45d, future7d, past3y)(this) }

    suspend fun fetchAnimeTop(past3y: String) = coroutineScope { AnimeTopDeferred(this@CyriNixNetworkService, past3y)(this) }

    /**
     * Drops repeated ids and fills in [mediaType] where an item has none. With
     * [hideNonEnglishCinema], only English (or unknown) originals stay; anime rows keep Japanese
     * ones too.
     */
    internal fun deduplicateAndFilter(
        items: List<MediaItem>,
        mediaType: String? = null,
        hideNonEnglishCinema: Boolean = false,
    ): List<MediaItem> = items.distinctBy { it.id }
        .map { if (it.mediaType == null && mediaType != null) it.copy(mediaType = mediaType) else it }
        .filter { item ->
            !hideNonEnglishCinema || item.originalLanguage == null || item.originalLanguage == "en" ||
                (mediaType == "anime" && item.originalLanguage == "ja")
        }

    // The same dual-base GET as the row helpers, for any answer type. Throws when both bases fail.
    private suspend fun <T> tmdbGet(path: String, params: Map<String, String>, serializer: KSerializer<T>): T {
        // With preferredBaseIndex 1 the order is [1, 0], so api.tmdb.org is tried before
        // api.themoviedb.org.
        val order = if (preferredBaseIndex == 0) listOf(0, 1) else listOf(1, 0)
        // Computed once, so both attempts send the same _cb value.
        val cacheBuster = currentDayHourKey()
        var lastError: Throwable? = null
        for (index in order) {
            try {
                val response = client.get(tmdbBaseURLs[index] + path) {
                    parameter("api_key", apiKey)
                    parameter("language", "en-US")
                    params.forEach { (k, v) -> parameter(k, v) }
                    parameter("_cb", cacheBuster)
                }
                // A non-2xx answer is not stored as lastError; the loop just tries the next base.
                // If both bases answer this way without throwing, the IllegalStateException below
                // is what surfaces.
                if (response.status.value in 200..299) {
                    // A decode failure throws inside the try, so it is recorded and the other base
                    // is tried; the preferred index moves only after a successful decode.
                    return jsonParser.decodeFromString(serializer, response.bodyAsText()).also { preferredBaseIndex = index }
                }
            } catch (e: Throwable) {
                lastError = e
            }
        }
        // Rethrows the most recent failure, which is the one from the base tried last.
        throw lastError ?: IllegalStateException("TMDB dual-CDN request failed for $path")
    }

    private suspend fun fetchPage(path: String, params: Map<String, String>): List<MediaItem> =
        tmdbGet(path, params, TMDBPageResponse.serializer(MediaItem.serializer())).results

    /**
     * No media type is passed, so items keep their own. The language filter stays off. Entries
     * whose type is neither movie nor tv are dropped before deduplication.
     */
    suspend fun searchCatalog(query: String, includeAdult: Boolean): List<MediaItem> =
        deduplicateAndFilter(
            fetchPage("/search/multi", mapOf("query" to query, "include_adult" to includeAdult.toString(), "page" to "1"))
                .filter { it.mediaType == "movie" || it.mediaType == "tv" }
        )

    /**
     * Items that lack a media type are labelled movie; fetchTVCatalog labels them tv in the same
     * way.
     */
    suspend fun fetchMoviesCatalog(genreId: String?, sortBy: String, page: Int, reset: Boolean): List<MediaItem> =
        deduplicateAndFilter(fetchPage("/discover/movie", discoverParams(genreId, sortBy, page)), "movie")

    suspend fun fetchTVCatalog(genreId: String?, sortBy: String, page: Int, reset: Boolean): List<MediaItem> =
        deduplicateAndFilter(fetchPage("/discover/tv", discoverParams(genreId, sortBy, page)), "tv")

    // Japanese animation, films or series by the filter.
    suspend fun fetchAnimeCatalog(isMovieFilter: Boolean?, sortBy: String, page: Int, reset: Boolean): List<MediaItem> {
        // Both a null filter and false select series.
        val mediaType = if (isMovieFilter == true) "movie" else "tv"
        // The genre is fixed to 16 and Japanese origin is added. For example, sortBy
        // "popularity.desc" with page 2 sends with_genres=16, sort_by=popularity.desc, page=2 and
        // with_origin_country=JP.
        val params = discoverParams("16", sortBy, page) + ("with_origin_country" to "JP")
        return deduplicateAndFilter(fetchPage("/discover/$mediaType", params), mediaType)
    }

    /**
     * A null genreId leaves with_genres out. For example, ("28", "vote_average.desc", 3) gives
     * {with_genres=28, sort_by=vote_average.desc, page=3}.
     */
    private fun discoverParams(genreId: String?, sortBy: String, page: Int): Map<String, String> =
        listOfNotNull(genreId?.let { "with_genres" to it }, "sort_by" to sortBy, "page" to page.toString()).toMap()

    /**
     * Details, cast, related titles, the trailer and, for series, the first valid season's
     * episodes. Only a failure of the details request itself throws.
     */
    suspend fun fetchDetails(item: MediaItem): MediaDetailBundle = coroutineScope {
        // tmdbPath serves both as the URL segment and as the test for series.
        val endpointType = item.tmdbPath
        val idStr = item.id.toString()
        // The three async children start before details is fetched inline, so they all run at the
        // same time. If details throws, coroutineScope cancels them and the call fails.
        val recs = async { fetchRecsDeferred(this@CyriNixNetworkService, endpointType, idStr) }
        val credits = async { CreditsRequest(this@CyriNixNetworkService, endpointType, idStr)(this) }
        val trailerKey = async { fetchPrimaryTrailerKey(item) }
        val details = fetchDetailsDeferred(this@CyriNixNetworkService, endpointType, idStr)
        val episodes = if (endpointType == "tv") {
            // Uses the first valid season, or season 1 when there is none. A failed episode
            // request yields an empty list rather than failing the bundle.
            runCatching { fetchSeasonEpisodes(item.id, details.validSeasons.firstOrNull()?.seasonNumber ?: 1) }
                .getOrDefault(emptyList())
        } else emptyList()
        MediaDetailBundle(
            details = details,
            // One badge a person (the cast row is keyed by person id), though TMDB lists one per role.
            cast = credits.await()?.cast.orEmpty().distinctBy { it.id },
            episodes = episodes,
            recommendations = deduplicateAndFilter(recs.await()?.results.orEmpty(), endpointType),
            trailerKey = trailerKey.await()
        )
    }

    suspend fun fetchSeasonEpisodes(mediaId: Int, season: Int): List<EpisodeItem> {
        // Decoded as a bare JsonObject so that only the episodes field is read; a missing field
        // gives an empty list.
        val answer = tmdbGet("/tv/$mediaId/season/$season", emptyMap(), JsonObject.serializer())
        return answer["episodes"]?.let { jsonParser.decodeFromJsonElement(ListSerializer(EpisodeItem.serializer()), it) }.orEmpty()
    }

    /**
     * The first English or language-less logo as a w500 image URL; null when there is none or
     * the request fails.
     */
    suspend fun fetchLogoURL(item: MediaItem): String? = runCatching {
        // Asks for English and language-less images only.
        val answer = tmdbGet("/${item.tmdbPath}/${item.id}/images", mapOf("include_image_language" to "en,null"), JsonObject.serializer())
        val logos = answer["logos"]?.let { jsonParser.decodeFromJsonElement(ListSerializer(JsonObject.serializer()), it) }.orEmpty()
        // An English logo wins over a language-less one. For example, [untagged A, English B]
        // gives B.
        val logo = logos.firstOrNull { it["iso_639_1"]?.jsonPrimitive?.contentOrNull == "en" }
            ?: logos.firstOrNull { it["iso_639_1"]?.jsonPrimitive?.contentOrNull == null }
        logo?.get("file_path")?.jsonPrimitive?.contentOrNull?.let { "https://image.tmdb.org/t/p/w500$it" }
    }.getOrNull()

    // The key of the title's first YouTube trailer, or null.
    suspend fun fetchPrimaryTrailerKey(item: MediaItem): String? =
        fetchVideos(item.tmdbPath, item.id.toString())?.results
            ?.firstOrNull { it.site == "YouTube" && it.type == "Trailer" }?.key

    /**
     * AniList and MyAnimeList ids of the anime AniList finds under [title]; nulls when the search
     * finds nothing or fails.
     */
    suspend fun resolveAnimeExternalIds(title: String): Pair<Int?, Int?> = runCatching {
        // This call bypasses tmdbGet, so there is no base fallback and no api key. The status is
        // not checked: an answer without data.Media yields two nulls.
        val response = client.post("https://graphql.anilist.co") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                // The escaped dollar signs keep $search literal in the GraphQL text; the title
                // goes only into variables.
                put("query", "query (\$search: String) { Media(search: \$search, type: ANIME) { id idMal } }")
                putJsonObject("variables") { put("search", title) }
            })
        }
        val ids = jsonParser.parseToJsonElement(response.bodyAsText()).jsonObject["data"]?.jsonObject?.get("Media")?.jsonObject
        Pair(ids?.get("id")?.jsonPrimitive?.intOrNull, ids?.get("idMal")?.jsonPrimitive?.intOrNull)
    }.getOrDefault(Pair(null, null))

    /**
     * Only the home bundle cache is reset; preferredBaseIndex keeps its value.
     */
    fun clearAllCaches() {
        cachedHomeBundle = null
        cachedHomeDayKey = null
        cachedHomeTimestampMs = 0L
    }

    suspend fun fetchHomeBundle(forceRefresh: Boolean): HomeCatalogBundle {
        // forceRefresh skips the cache read, but the new bundle is still stored.
        if (!forceRefresh && isHomeCacheValid()) {
            cachedHomeBundle?.let { return it }
        }

        return coroutineScope {
            // Windows are counted in days from the local today: -540 is about 18 months and -1095
            // about three years, each formatted as yyyy-MM-dd.
            val fortyFiveDaysAgo = dateOffset(-45)
            val sevenDaysAhead = dateOffset(7)
            val eighteenMonthsAgo = dateOffset(-540)
            val threeYearsAgo = dateOffset(-1095)

            // All nine requests start at once and are awaited in turn. An exception from any of
            // them fails the whole coroutineScope, and with it the call.
            val trendingAllDeferred = async { fetchTrendingAll() }
            val trendingMoviesDeferred = async { fetchTrendingMovies() }
            val trendingTVDeferred = async { fetchTrendingTv() }
            val nowPlayingDeferred = async { fetchNowPlaying() }
            val acclaimedMoviesDeferred = async { fetchAcclaimedMovies(eighteenMonthsAgo, sevenDaysAhead) }
            val actionMoviesDeferred = async { fetchActionMovies(eighteenMonthsAgo, sevenDaysAhead) }
            val airingDramaTVDeferred = async { fetchAiringDramaTv(fortyFiveDaysAgo, sevenDaysAhead, threeYearsAgo) }

            val animeSimulcastDeferred = async { fetchAnimeSimulcast(fortyFiveDaysAgo, sevenDaysAhead, threeYearsAgo) }
            val animeTopDeferred = async { fetchAnimeTop(threeYearsAgo) }

            val trendingAll = trendingAllDeferred.await()?.results ?: emptyList()
            val trendingMovies = trendingMoviesDeferred.await()?.results ?: emptyList()
            val trendingTV = trendingTVDeferred.await()?.results ?: emptyList()
            val nowPlaying = nowPlayingDeferred.await()?.results ?: emptyList()
            val acclaimedMovies = acclaimedMoviesDeferred.await()?.results ?: emptyList()
            val actionMovies = actionMoviesDeferred.await()?.results ?: emptyList()
            val airingDramaTV = airingDramaTVDeferred.await()?.results ?: emptyList()

            // Trending series with genre 16 and a Japanese original are placed ahead of the
            // simulcast results, so on a shared id distinctBy keeps the trending copy.
            val airingAnimeFromTrending = trendingTV.filter {
                it.genreIds?.contains(16) == true && it.originalLanguage == "ja"
            }
            val airingAnimeRaw = animeSimulcastDeferred.await()?.results ?: emptyList()
            val airingAnime = (airingAnimeFromTrending + airingAnimeRaw)

            val topAnimeRaw = animeTopDeferred.await()?.results ?: emptyList()

            // No media type is passed, so mixed trending items keep their own; only movie and tv
            // entries go in.
            val deduplicatedTrendingAll = deduplicateAndFilter(
                trendingAll.filter { it.mediaType == "movie" || it.mediaType == "tv" },
                hideNonEnglishCinema = true
            )
            val deduplicatedMovies = deduplicateAndFilter(trendingMovies, "movie", hideNonEnglishCinema = true)
            val deduplicatedTV = deduplicateAndFilter(trendingTV, "tv", hideNonEnglishCinema = true)

            // Only the three trending rows decide failure; every other row has a fallback.
            if (deduplicatedTrendingAll.isEmpty() && deduplicatedMovies.isEmpty() && deduplicatedTV.isEmpty()) {
                error("Unable to reach live catalog services. Verify internet connectivity and retry.")
            }

            // An empty now-playing row falls back to trending movies, and the two rows below do
            // the same.
            val deduplicatedNowPlaying = deduplicateAndFilter(
                nowPlaying,
                "movie",
                hideNonEnglishCinema = true
            ).ifEmpty { deduplicatedMovies }
            val deduplicatedAcclaimed = deduplicateAndFilter(
                acclaimedMovies,
                "movie",
                hideNonEnglishCinema = true
            ).ifEmpty { deduplicatedMovies }
            val deduplicatedActionMovies = deduplicateAndFilter(
                actionMovies,
                "movie",
                hideNonEnglishCinema = true
            ).ifEmpty { deduplicatedMovies }
            val deduplicatedAiringTV = deduplicateAndFilter(
                airingDramaTV,
                "tv",
                hideNonEnglishCinema = true
            ).ifEmpty { deduplicatedTV }

            // Passing "anime" lets Japanese originals pass the language filter. The map then sets
            // every item's type to anime, overwriting movie or tv.
            val airingAnimeDeduplicated = deduplicateAndFilter(airingAnime, "anime", hideNonEnglishCinema = true)
                .map { it.copy(mediaType = "anime") }
            val topAnimeDeduplicated = deduplicateAndFilter(topAnimeRaw, "anime", hideNonEnglishCinema = true)
                .map { it.copy(mediaType = "anime") }

            // The first ten trending movies make up the popular row. Their ids are removed from
            // the this-week and action rows, unless removal would empty a row, in which case that
            // row is used whole.
            val topMovies = deduplicatedMovies.take(10)

            val rowOneIds = topMovies.map { it.id }.toSet()

            val thisWeekRowItems = deduplicatedNowPlaying
                .filter { it.id !in rowOneIds }
                .ifEmpty { deduplicatedNowPlaying }

            val actionPackedRowItems = deduplicatedActionMovies
                .filter { it.id !in rowOneIds }
                .ifEmpty { deduplicatedActionMovies }

            // Merges the sources and deduplicates again, since the same id can come from several
            // of them. It then keeps items with a backdrop, poster and overview and a vote of at
            // least 6.0, with null counted as 0.0, so 5.9 is dropped. If nothing survives,
            // unfiltered trending movies are used. Either way the row is capped at eight.
            val heroShowcase = deduplicateAndFilter(
                (deduplicatedTrendingAll + deduplicatedMovies.take(6) + deduplicatedTV.take(6)),
                hideNonEnglishCinema = true
            )
            .filter { item ->
                !item.backdropPath.isNullOrBlank() &&
                !item.posterPath.isNullOrBlank() &&
                !item.overview.isNullOrBlank() &&
                (item.voteAverage ?: 0.0) >= 6.0
            }
            .ifEmpty { deduplicatedMovies }
            .take(8)

            HomeCatalogBundle(
                heroSpotlight = heroShowcase,
                popularMovies = topMovies,
                trendingTV = deduplicatedTV.take(12),
                bingeWorthyTV = deduplicatedAiringTV,
                awardWinners = deduplicatedAcclaimed,
                actionBlockbusters = actionPackedRowItems,
                topTenToday = thisWeekRowItems,
                animeSimulcasts = airingAnimeDeduplicated,
                topRatedAnime = topAnimeDeduplicated
            ).also {
                // Stored only when the whole build succeeds, stamped with the current day key and
                // time for isHomeCacheValid.
                cachedHomeBundle = it
                cachedHomeDayKey = currentDayKey()
                cachedHomeTimestampMs = Clock.System.now().toEpochMilliseconds()
            }
        }
    }

    companion object {
        // Local date and hour, e.g. "2025-03-07-14": the _cb value of every TMDB request.
        fun currentDayHourKey(): String {
            // Uses the device's default time zone, so the hourly _cb value and the cache's day
            // boundary both follow local time.
            val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
            // The hour is zero-padded, so 9 becomes "09".
            return "${now.date}-${now.hour.toString().padStart(2, '0')}"
        }

        /**
         * The local date in ISO form; isHomeCacheValid compares it with the stored day key.
         */
        fun currentDayKey(): String = Clock.System.todayIn(TimeZone.currentSystemDefault()).toString()

        // The local date [days] from today as yyyy-MM-dd.
        fun dateOffset(days: Int): String =
            Clock.System.todayIn(TimeZone.currentSystemDefault()).plus(days, DateTimeUnit.DAY).toString()
    }
}
