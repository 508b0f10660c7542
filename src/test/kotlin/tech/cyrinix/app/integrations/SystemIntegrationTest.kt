/*
 * Starts the whole app through MainActivity and checks what it hands to Android: share chooser
 * intents and the haptic tap, the notification permission and delayed reminder, dynamic launcher
 * shortcuts, the playback notification and back across stacked sheets. launch() restarts the
 * activity and waits until the backend is ready and the home feed has loaded, so firstMovie can be
 * read straight after it. Effects are read back from Robolectric shadows of the Application and
 * its system services.
 */
package tech.cyrinix.app.integrations

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ShortcutManager
import android.os.Looper
import android.os.VibratorManager
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso.pressBack
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.cyrinix.app.MainActivity
import tech.cyrinix.app.core.models.CyriNixTab
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.core.network.BackendConnectionState
import tech.cyrinix.app.ui.AppUnderTest

/** Remind me, Share, haptics, launcher shortcuts, the playback notification and back, through MainActivity and the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class SystemIntegrationTest : AppUnderTest() {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() {
        // The database outlives the test: leave no Continue Watching entry behind.
        model.repository.reconcileCloudSyncData(emptyList(), emptyList(), syncedAtEpochMs = 0L)
    }

    /**
     * Any earlier activity is closed first so only one MainActivity is live; both conditions are
     * awaited because firstMovie reads the home feed.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) {
        scenario?.close()
        scenario = ActivityScenario.launch(intent)
        waitFor { model.connectionState.value == BackendConnectionState.CONNECTED_AND_READY && model.homeFeed.value != null }
    }

    /**
     * fetchSemanticsNodes returns an empty list instead of failing when nothing matches, so this
     * works as a waitFor condition.
     */
    private fun exists(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    /** Presses back on the window on top, as the user does: a sheet's own, else MainActivity's BackHandler. */
    private fun back() {
        // Idling first ensures the sheet or handler that should receive back has been composed.
        compose.waitForIdle()
        pressBack()
    }

    /**
     * The !! fails if no home feed has loaded yet, so this is only valid after launch().
     */
    private val firstMovie get() = model.homeFeed.value!!.popularMovies.first()

    @Test
    fun detailsRemindMeAndShareReachAndroid() {
        launch()
        val item = firstMovie
        compose.runOnUiThread { model.openMediaDetails(item) }
        waitFor { !model.isDetailLoading.value }
        val sheet = compose.onNodeWithTag("media_detail_sheet")

        // Share: the chooser with the title's link, after a light haptic.
        sheet.performScrollToNode(hasText("Share"))
        compose.onNodeWithText("Share").performClick()
        // nextStartedActivity consumes the recorded start, so the second share below reads its own
        // chooser and not this one.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra is deprecated on newer API levels in favour of the
        // class-taking overload.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The share text ends with the movie's TMDB link built from its id.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://www.themoviedb.org/movie/${item.id}"))
        // An anime film (Japanese animation) keeps TMDB's movie link.
        model.systemIntegrations.shareMediaItem(MediaItem(id = 1101, title = "Skyward Letters", mediaType = "movie", genreIds = listOf(16), originalLanguage = "ja"))
        @Suppress("DEPRECATION")
        val film = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(film.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://www.themoviedb.org/movie/1101"))
        // Robolectric's vibrator shadow reports the length of the last vibration, 12 ms here.
        val vibrator = app.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        assertEquals(12L, shadowOf(vibrator).milliseconds)

        // Remind Me: the permission request first; granted before the delay ends, the reminder posts.
        compose.onNodeWithText("Remind Me").performClick()
        // The click asks for POST_NOTIFICATIONS before any reminder can be posted.
        scenario!!.onActivity { activity ->
            assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // After 4 s of looper time nothing has posted; 2 s more (6 s in all) yields exactly one
        // notification, so the reminder delay lies between 4 and 6 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(0, notifications.size())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val text = shadowOf(notifications.allNotifications.single()).contentText.toString()
        // The text is passed as the assertion message, so a mismatch shows what was posted.
        assertTrue(text, text.startsWith(item.displayTitle))
    }

    @Test
    fun launcherShortcutsOpenTheirTabTheWatchlistAndAnIndexedTitle() {
        // The cyrinix_shortcut extra picks where the app opens: "anime" selects the ANIME tab.
        launch(Intent(app, MainActivity::class.java).putExtra("cyrinix_shortcut", "anime"))
        waitFor { model.selectedTab.value == CyriNixTab.ANIME }
        // "watchlist" opens the watchlist sheet instead of switching tabs.
        launch(Intent(app, MainActivity::class.java).putExtra("cyrinix_shortcut", "watchlist"))
        waitFor { exists("watchlist_sheet") }
        compose.runOnUiThread { model.setShowWatchlistSheet(false) }

        // Opening details indexes the title as a dynamic shortcut.
        val item = firstMovie
        compose.runOnUiThread { model.openMediaDetails(item) }
        // Opening details indexes a dynamic shortcut with id media_movie_<id>; single fails on
        // none as well as on duplicates.
        val shortcut = app.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.single { it.id == "media_movie_${item.id}" }
        // Details are closed before relaunching so that the shortcut's intent, not leftover state,
        // reopens the sheet.
        compose.runOnUiThread { model.closeMediaDetails() }
        launch(shortcut.intent!!)
        waitFor { exists("media_detail_sheet") && model.selectedMediaItem.value?.id == item.id }
        // The title comes back whole: its name, and its shortcut keeps that name.
        assertEquals(item, model.selectedMediaItem.value)
        // The short label is the display title cut to 20 characters, and it still is after the
        // shortcut relaunch has reopened the title.
        assertEquals(item.displayTitle.take(20), app.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.single { it.id == shortcut.id }.shortLabel)
    }

    @Test
    fun backClosesThePlayerDetailsWatchlistSettingsThenReturnsHome() {
        launch()
        val item = firstMovie
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The anime tab is selected first so the last back can be seen returning to HOME.
        compose.onNodeWithTag("tab_anime").performClick()
        compose.onNodeWithTag("open_settings").performClick()
        waitFor { exists("settings_sheet") }
        // The player is launched while settings is open.
        compose.runOnUiThread { model.launchCinemaPlayer(item, 1, 1) }
        // The player shows with its notification, and the sheets step aside while it plays.
        waitFor { exists("cinema_player_screen") && notifications.getNotification(PLAYBACK_NOTIFICATION_ID) != null }
        // Settings is hidden while the player shows, not closed: it is back once the player
        // closes.
        assertTrue(!exists("settings_sheet"))
        back()
        waitFor { !exists("cinema_player_screen") && exists("settings_sheet") }
        // Closing the player also removes the playback notification.
        assertEquals(null, notifications.getNotification(PLAYBACK_NOTIFICATION_ID))

        // Details over the watchlist sheet over settings, as a user opens them.
        compose.runOnUiThread { model.setShowWatchlistSheet(true) }
        waitFor { exists("watchlist_sheet") }
        compose.runOnUiThread { model.openMediaDetails(item) }
        waitFor { exists("media_detail_sheet") && !model.isDetailLoading.value }
        // Each back closes only the topmost layer, first details, then the watchlist, then
        // settings; with no sheet left, back moves from ANIME to HOME.
        back()
        waitFor { !exists("media_detail_sheet") }
        assertTrue(exists("watchlist_sheet"))
        back()
        waitFor { !exists("watchlist_sheet") }
        assertTrue(exists("settings_sheet"))
        back()
        waitFor { !exists("settings_sheet") }
        assertEquals(CyriNixTab.ANIME, model.selectedTab.value)
        back()
        waitFor { model.selectedTab.value == CyriNixTab.HOME }
    }
}
