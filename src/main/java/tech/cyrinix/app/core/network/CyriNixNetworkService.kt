package tech.cyrinix.app.core.network

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.datetime.Clock
import tech.cyrinix.app.core.models.HomeCatalogBundle
import tech.cyrinix.app.core.models.MediaItem

class CyriNixNetworkService() {

    suspend fun fetchHomeBundle(forceRefresh: Boolean): HomeCatalogBundle {
        if (!forceRefresh && isHomeCacheValid()) {
            cachedHomeBundle?.let { return it }
        }

        // If any request throws, coroutineScope cancels the remaining ones and rethrows, so the
        // cache keeps its previous bundle.
        return coroutineScope {
            val thirtyDaysAgo = dateOffset(-45)
            val fifteenDaysAhead = dateOffset(7)
            val thirteenMonthsAgo = dateOffset(-540)
            val threeYearsAgo = dateOffset(-1095)

            // All nine requests start before the first await, so they run concurrently. A null
            // response becomes an empty list further down.
            val trendingAllDeferred = async { fetchTrendingAll() }
            val trendingMoviesDeferred = async { fetchTrendingMovies() }
            val trendingTVDeferred = async { fetchTrendingTv() }
            val nowPlayingDeferred = async { fetchNowPlaying() }
            val acclaimedMoviesDeferred = async { fetchAcclaimedMovies(thirteenMonthsAgo, fifteenDaysAhead) }
            val actionMoviesDeferred = async { fetchActionMovies(thirteenMonthsAgo, fifteenDaysAhead) }
            val airingDramaTVDeferred = async { fetchAiringDramaTv(thirtyDaysAgo, fifteenDaysAhead, threeYearsAgo) }

            val animeSimulcastDeferred = async { fetchAnimeSimulcast(thirtyDaysAgo, fifteenDaysAhead, threeYearsAgo) }
            val animeTopDeferred = async { fetchAnimeTop(threeYearsAgo) }

            val trendingAll = trendingAllDeferred.await()?.results ?: emptyList()
            val trendingMovies = trendingMoviesDeferred.await()?.results ?: emptyList()
            val trendingTV = trendingTVDeferred.await()?.results ?: emptyList()
            val nowPlaying = nowPlayingDeferred.await()?.results ?: emptyList()
            val acclaimedMovies = acclaimedMoviesDeferred.await()?.results ?: emptyList()
            val actionMovies = actionMoviesDeferred.await()?.results ?: emptyList()
            val airingDramaTV = airingDramaTVDeferred.await()?.results ?: emptyList()

            // Trending TV entries with genre id 16 and original language "ja" are placed ahead of
            // the simulcast results. Any repeats are removed by deduplicateAndFilter.
            val airingAnimeFromTrending = trendingTV.filter {
                it.genreIds?.contains(16) == true && it.originalLanguage == "ja"
            }
            val airingAnimeRaw = animeSimulcastDeferred.await()?.results ?: emptyList()
            val airingAnime = (airingAnimeFromTrending + airingAnimeRaw)

            val topAnimeRaw = animeTopDeferred.await()?.results ?: emptyList()

            val deduplicatedTrendingAll = deduplicateAndFilter(
                trendingAll.filter { it.mediaType == "movie" || it.mediaType == "tv" },
                hideNonEnglishCinema = true
            )
            val deduplicatedMovies = deduplicateAndFilter(trendingMovies, "movie", hideNonEnglishCinema = true)
            val deduplicatedTV = deduplicateAndFilter(trendingTV, "tv", hideNonEnglishCinema = true)

            // This throws only when all three trending sources come back empty. Every other row
            // falls back to trending movies or trending TV instead.
            if (deduplicatedTrendingAll.isEmpty() && deduplicatedMovies.isEmpty() && deduplicatedTV.isEmpty()) {
                error("Unable to reach live catalog services. Verify internet connectivity and retry.")
            }

            // When a filtered row is empty, the trending movies stand in, so the row stays filled
            // while any movies exist.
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

            val airingAnimeDeduplicated = deduplicateAndFilter(airingAnime, "anime", hideNonEnglishCinema = true)
                .map { it.copy(mediaType = "anime") }
            val topAnimeDeduplicated = deduplicateAndFilter(topAnimeRaw, "anime", hideNonEnglishCinema = true)
                .map { it.copy(mediaType = "anime") }

            val topMovies = deduplicatedMovies.take(10)

            // Titles in the first ten movies are dropped from the this-week and action rows. If
            // that leaves a row empty, the unfiltered row is used.
            val rowOneIds = topMovies.map { it.id }.toSet()

            val thisWeekRowItems = deduplicatedNowPlaying
                .filter { it.id !in rowOneIds }
                .ifEmpty { deduplicatedNowPlaying }

            val actionPackedRowItems = deduplicatedActionMovies
                .filter { it.id !in rowOneIds }
                .ifEmpty { deduplicatedActionMovies }

            // Trending items plus the top six movies and six shows are merged and deduplicated
            // again. Only items with backdrop, poster, overview and a rating of at least 6.0 are
            // kept, with a null rating counted as 0. If none qualify, trending movies are used
            // instead.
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
                heroShowcase = heroShowcase,
                popularMovies = topMovies,
                popularTV = deduplicatedTV.take(12),
                topRated = deduplicatedAiringTV,
                newlyReleased = deduplicatedAcclaimed,
                inTheaters = actionPackedRowItems,
                dubbedTheaters = thisWeekRowItems,
                topAnime = airingAnimeDeduplicated,
                newestAnime = topAnimeDeduplicated
            ).also {
                // These three cache fields are set only after the bundle has been fully built.
                cachedHomeBundle = it
                cachedHomeDayKey = currentDayKey()
                cachedHomeTimestampMs = Clock.System.now().toEpochMilliseconds()
            }
        }
    }

}
