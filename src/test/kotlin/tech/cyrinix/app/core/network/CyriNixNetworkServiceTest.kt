package tech.cyrinix.app.core.network

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.stubs.StubServers

/**
 * CyriNixNetworkService against the TMDB and AniList stand-ins in stubs/, reached through the
 * app's own URLs. The expected ids are titles of stubs/catalog.json.
 */
@RunWith(RobolectricTestRunner::class)
class CyriNixNetworkServiceTest {
    private val service = CyriNixNetworkService(apiKey = "")

    @Before
    fun startStubs() = StubServers.ensureStarted()

    @Test
    fun homeBundleRowsComeFromCatalogAndAreCachedForTheDay() = runBlocking {
        val bundle = service.fetchHomeBundle(forceRefresh = true)

        // Top movies: the trending movies, most popular first, non-English ones left out.
        assertEquals(10, bundle.popularMovies.size)
        assertEquals(1001, bundle.popularMovies.first().id)
        assertTrue(bundle.popularMovies.all { it.originalLanguage == "en" })
        // Anime rows keep Japanese titles and are marked as anime.
        assertTrue(2101 in bundle.animeSimulcasts.map { it.id })
        assertTrue((bundle.animeSimulcasts + bundle.topRatedAnime).all { it.mediaType == "anime" && it.originalLanguage == "ja" })
        // New releases would leave out what the top movies show; as the stub's English releases of
        // the last 45 days all are among them, the row keeps them instead of going empty.
        assertEquals(setOf(1001, 1002, 1006, 1008, 1016), bundle.topTenToday.map { it.id }.toSet())
        assertTrue(bundle.heroSpotlight.size in 1..8 && bundle.heroSpotlight.all { (it.voteAverage ?: 0.0) >= 6.0 && it.backdropPath != null })

        assertSame(bundle, service.fetchHomeBundle(forceRefresh = false))
    }

    @Test
    fun searchFindsMoviesAndSeriesAndHonoursTheAdultSwitch() = runBlocking {
        assertEquals(setOf(1009 to "movie", 2002 to "tv"), service.searchCatalog("salt", includeAdult = false).map { it.id to it.mediaType }.toSet())
        assertTrue(service.searchCatalog("velvet", includeAdult = false).isEmpty())
        assertEquals(listOf(1019), service.searchCatalog("velvet", includeAdult = true).map { it.id })
    }

    @Test
    fun catalogsPageAndAnimeFiltersByFormat() = runBlocking {
        val page1 = service.fetchMoviesCatalog(null, "popularity.desc", page = 1, reset = true)
        val page2 = service.fetchMoviesCatalog(null, "popularity.desc", page = 2, reset = false)
        assertEquals(20, page1.size)
        assertTrue(page2.isNotEmpty() && page2.none { it in page1 })

        assertEquals(setOf(1101, 1102, 1103), service.fetchAnimeCatalog(true, "popularity.desc", 1, true).map { it.id }.toSet())
        val series = service.fetchAnimeCatalog(null, "popularity.desc", 1, true)
        assertTrue(series.isNotEmpty() && series.all { it.mediaType == "tv" && it.originalLanguage == "ja" })
    }

    @Test
    fun detailsOfSeriesLoadTheFirstRealSeasonAndOtherSeasonsOnRequest() = runBlocking {
        // The Saltwick Files: specials (season 0) and three seasons of six episodes.
        val series = service.fetchDetails(MediaItem(id = 2002, mediaType = "tv"))
        assertEquals(listOf(1, 2, 3), series.details?.validSeasons?.map { it.seasonNumber })
        assertEquals((1..6).map { 1 to it }, series.episodes.map { it.seasonNumber to it.episodeNumber })
        assertTrue(series.cast.isNotEmpty() && series.recommendations.none { it.id == 2002 })

        val season3 = service.fetchSeasonEpisodes(2002, 3)
        assertEquals(6, season3.size)
        assertEquals("https://image.tmdb.org/t/p/w300/still-2002-s3e1.png", season3.first().stillURL)

        // A movie has no episodes; its trailer is the YouTube trailer, not the teaser.
        val movie = MediaItem(id = 1001, mediaType = "movie")
        val details = service.fetchDetails(movie)
        assertTrue(details.episodes.isEmpty())
        assertEquals("im7Xq2LkP0a", details.trailerKey)
        assertEquals("https://image.tmdb.org/t/p/w500/logo-1001-en.png", service.fetchLogoURL(movie))
    }

    @Test
    fun animeIdsComeFromAniList() = runBlocking {
        assertEquals(Pair(702101, 502101), service.resolveAnimeExternalIds("Ember Knights"))
        assertEquals(Pair(null, null), service.resolveAnimeExternalIds("No Such Anime"))
    }
}
