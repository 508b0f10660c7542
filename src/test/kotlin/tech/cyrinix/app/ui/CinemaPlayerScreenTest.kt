/*
 * Checks the player inside the running app. Launching a movie uses the preferred server stored in
 * the repository, closing the player saves a Continue Watching point, and the home feed's Resume
 * control reopens the movie at that point. playerUrl polls the activity's view tree through
 * waitFor until a WebView reports a loaded URL. That URL's host prefix and startAt suffix are then
 * compared with the repository's values.
 */
package tech.cyrinix.app.ui

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.cyrinix.app.MainActivity
import tech.cyrinix.app.core.models.MediaItem

/** The player as MainActivity shows it over the app, against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class CinemaPlayerScreenTest : AppUnderTest() {

    /** The URL the player's WebView was last asked to load. */
    private fun playerUrl(): String? {
        // Depth-first: a WebView that has not loaded yet yields null, so the search goes on to
        // later children and the polling continues.
        fun find(view: View): String? = when (view) {
            is WebView -> shadowOf(view).lastLoadedUrl
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        var url: String? = null
        waitFor {
            // onActivity runs on the main thread, and the result is copied out through url.
            scenario!!.onActivity { url = find(it.window.decorView) }
            url != null
        }
        return url
    }

    @Test
    fun playLoadsThePreferredServerAndCloseSavesAPointThatResumes() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor { exists("home_feed") }
        // Set after startup and before the launch, so the player reads it when it opens.
        model.repository.setPreferredServer("VidLink Pro")
        val movie = MediaItem(id = 1001, title = "Iron Meridian", mediaType = "movie", releaseDate = "2026-01-01")

        compose.runOnUiThread { model.launchCinemaPlayer(movie, 1, 1) }
        waitFor { exists("cinema_player_screen") }
        assertTrue(playerUrl()!!.startsWith("https://vidlink.pro/movie/1001?"))

        compose.onNodeWithTag("close_player_button").performClick()
        waitFor { !exists("cinema_player_screen") }
        // The movie length the player knows (7200 s), not the 1800 s written when playback started.
        assertEquals(7200.0, model.repository.continueWatching.value.single().durationSeconds, 0.0)

        compose.onNodeWithTag("home_feed").performScrollToNode(hasContentDescription("Resume"))
        compose.onNodeWithContentDescription("Resume").performClick()
        waitFor { exists("cinema_player_screen") }
        // Read after the second launch: the resume must pass this saved elapsed value as startAt.
        val saved = model.repository.continueWatching.value.single().elapsedSeconds.toInt()
        assertTrue(playerUrl()!!.endsWith("startAt=$saved"))
    }

    private fun exists(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
}
