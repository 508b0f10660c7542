package tech.cyrinix.app.integrations

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ShortcutManager
import android.os.Looper
import android.os.VibratorManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.cyrinix.app.MainActivity
import tech.cyrinix.app.core.models.CyriNixTab
import tech.cyrinix.app.core.network.BackendConnectionState
import tech.cyrinix.app.core.providers.StreamProviderEngine
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel
import tech.cyrinix.stubs.StubServers

/** Remind me, Share, haptics, launcher shortcuts and telemetry, through MainActivity and the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class SystemIntegrationTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null
    private val app: Application = ApplicationProvider.getApplicationContext()

    init {
        StubServers.ensureStarted()
    }

    @After
    fun tearDown() {
        scenario?.close()
        stopKoin()
        StreamProviderEngine.requireRemoteConfiguration = false
        StreamProviderEngine.resetRemoteProviderOverrides()
    }

    private val model get() = GlobalContext.get().get<CyriNixAppViewModel>()

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) {
        scenario?.close()
        scenario = ActivityScenario.launch(intent)
        waitFor { model.connectionState.value == BackendConnectionState.CONNECTED_AND_READY && model.homeFeed.value != null }
    }

    private val firstMovie get() = model.homeFeed.value!!.popularMovies.first()

    /** The stand-in backend's telemetry count for one event type, read with an empty batch. */
    private fun telemetryCount(type: String): Int {
        val connection = URL("https://api.backend.example/api/v1/telemetry/events").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write("""{"events":[]}""".toByteArray()) }
        val data = Json.parseToJsonElement(connection.inputStream.reader().readText()).jsonObject["data"]!!.jsonObject
        return data["byType"]!!.jsonObject[type]?.jsonPrimitive?.int ?: 0
    }

    @Test
    fun remindMeAsksForThePermissionThenPostsAfterItsDelay() {
        launch()
        val item = firstMovie
        model.scheduleWatchReminder(item)
        scenario!!.onActivity { activity ->
            assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(0, notifications.size())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val text = shadowOf(notifications.allNotifications.single()).contentText.toString()
        assertTrue(text, text.startsWith(item.displayTitle))
    }

    @Test
    fun shareStartsTheChooserWithTheTitlesLinkAndVibrates() {
        launch()
        val item = firstMovie
        model.shareMedia(item)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://www.themoviedb.org/movie/${item.id}"))
        val vibrator = app.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        assertEquals(12L, shadowOf(vibrator).milliseconds)
    }

    @Test
    fun launcherShortcutsOpenTheirTabTheWatchlistAndAnIndexedTitle() {
        launch(Intent(app, MainActivity::class.java).putExtra("cyrinix_shortcut", "anime"))
        waitFor { model.selectedTab.value == CyriNixTab.ANIME }
        launch(Intent(app, MainActivity::class.java).putExtra("cyrinix_shortcut", "watchlist"))
        waitFor { model.repository.showWatchlistSheet.value }
        model.setShowWatchlistSheet(false)

        // Opening details indexes the title as a dynamic shortcut and sends its telemetry event.
        val item = firstMovie
        val detailViews = telemetryCount("title_detail_view")
        model.openMediaDetails(item)
        waitFor { telemetryCount("title_detail_view") > detailViews }
        val shortcut = app.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.single { it.id == "media_movie_${item.id}" }
        model.closeMediaDetails()
        launch(shortcut.intent!!)
        waitFor { model.selectedMediaItem.value?.id == item.id }
    }
}
