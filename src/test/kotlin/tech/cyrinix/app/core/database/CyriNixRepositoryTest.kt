/*
 * Covers watchlist toggling with tombstones, normalisation and capping of playback progress,
 * search-history ordering and cloud-session persistence. Each test writes through one repository
 * and reads back through new instances.
 */
package tech.cyrinix.app.core.database

import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.cyrinix.app.core.models.MediaItem

/**
 * Drives CyriNixRepository over the real SQLDelight-backed store; a new repository stands for an
 * app restart. The database lives once per process, so each test starts and ends with emptied
 * lists.
 */
@RunWith(RobolectricTestRunner::class)
class CyriNixRepositoryTest {
    private val show = MediaItem(id = 7, name = "Night Shift", mediaType = "tv")

    @Before
    @After
    fun emptyStore() {
        // Set before any repository below is built, since Robolectric gives each test a fresh
        // application context.
        AndroidDatabaseHolder.setApplicationContext(ApplicationProvider.getApplicationContext())
        CyriNixRepository().apply {
            // Reconciling with two empty remote lists is what empties the synced lists. Search
            // history and the cloud session are cleared by their own calls.
            reconcileCloudSyncData(emptyList(), emptyList(), syncedAtEpochMs = 0L)
            clearSearchHistory()
            clearCloudSession()
        }
    }

    @Test
    fun watchlistToggleKeepsItemsAndTombstonesAcrossRestart() {
        val repository = CyriNixRepository()
        // The first toggle adds and returns true. The second removes and returns false, leaving a
        // tombstone.
        assertTrue(repository.toggleWatchlist(show))
        assertFalse(repository.toggleWatchlist(show))

        val restarted = CyriNixRepository()
        assertTrue(restarted.watchlist.value.isEmpty())
        val tombstone = restarted.watchlistTombstones.value.single()
        // The tombstone carries the id, the type and the item's `name` as its title.
        assertEquals(listOf(7, "tv", "Night Shift"), listOf(tombstone.mediaId, tombstone.mediaType, tombstone.title))

        // Adding the title back clears its tombstone, as the next instance shows.
        assertTrue(restarted.toggleWatchlist(show))
        val again = CyriNixRepository()
        assertEquals(listOf(show), again.watchlist.value)
        assertTrue(again.watchlistTombstones.value.isEmpty())
    }

    @Test
    fun progressIsClampedCappedAndRemovedWithTombstone() {
        val repository = CyriNixRepository()
        (100..120).forEach { repository.recordProgress(MediaItem(id = it, title = "Film $it")) }
        // Season 0, 10 s elapsed and a 300 s duration are expected back as season 1, 30.0 and
        // 600.0.
        repository.recordProgress(show, season = 0, episode = 2, elapsedSeconds = 10.0, durationSeconds = 300.0)

        val restarted = CyriNixRepository()
        val entries = restarted.continueWatching.value
        // 21 films plus the show make 22 entries. Only 20 are kept, and the two earliest, 100 and
        // 101, are the ones dropped.
        assertEquals(20, entries.size)
        assertFalse(entries.any { it.media.id == 100 || it.media.id == 101 })
        val entry = entries.first { it.media.id == 7 }
        assertEquals(listOf(1, 2, 30.0, 600.0), listOf(entry.season, entry.episode, entry.elapsedSeconds, entry.durationSeconds))

        restarted.removeContinueWatching(7)
        val again = CyriNixRepository()
        assertFalse(again.continueWatching.value.any { it.media.id == 7 })
        val tombstone = again.continueWatchingTombstones.value.single()
        // The key joins the type, the id and the stored season and episode.
        assertEquals("tv:7:s1:e2", tombstone.contentKey)
        assertEquals(listOf(1, 2), listOf(tombstone.seasonNumber, tombstone.episodeNumber))
    }

    @Test
    fun searchHistoryIsNewestFirstDeduplicatedCappedAndCleared() {
        val repository = CyriNixRepository()
        // "  dune " is trimmed and replaces the earlier "Dune" at the front, and "x" is not kept.
        listOf("Dune", "Alien", "  dune ", "x").forEach(repository::recordSearchQuery)
        assertEquals(listOf("dune", "Alien"), CyriNixRepository().searchHistory.value)

        (1..11).forEach { repository.recordSearchQuery("query $it") }
        // With 10 kept, the 11 new queries push out the older entries, and "query 1" falls off as
        // well.
        assertEquals((11 downTo 2).map { "query $it" }, CyriNixRepository().searchHistory.value)

        repository.clearSearchHistory()
        assertTrue(CyriNixRepository().searchHistory.value.isEmpty())
    }

    @Test
    fun preferencesSurviveRestartUntilRemoved() {
        // The session is written through one instance and checked through a fresh one.
        CyriNixRepository().saveCloudSession(token = "t-1", name = "Ada", email = "ada@example.org", avatarUrl = "a.png", emailVerified = true)

        val restarted = CyriNixRepository()
        assertEquals(listOf("t-1", "a.png"), listOf(restarted.cloudAuthToken.value, restarted.cloudAccountAvatar.value))
        assertTrue(restarted.cloudAccountEmailVerified.value)

        restarted.clearCloudSession()
        val again = CyriNixRepository()
        assertNull(again.cloudAuthToken.value)
        assertNull(again.cloudAccountAvatar.value)
        // After clearing, the verified flag reads false rather than keeping its earlier true.
        assertFalse(again.cloudAccountEmailVerified.value)
    }
}
