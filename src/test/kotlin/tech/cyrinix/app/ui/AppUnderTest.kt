package tech.cyrinix.app.ui

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import org.junit.After
import org.junit.Rule
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf
import tech.cyrinix.app.MainActivity
import tech.cyrinix.app.core.providers.StreamProviderEngine
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel
import tech.cyrinix.stubs.StubServers

/**
 * The app as its users start it, for the UI tests: MainActivity on the real Koin graph against the
 * stand-in servers. After each test it closes the activity, stops Koin and resets the provider
 * engine's process-wide state that the app's start sets (later tests expect its defaults).
 */
abstract class AppUnderTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    protected var scenario: ActivityScenario<MainActivity>? = null

    init {
        StubServers.ensureStarted()
    }

    protected val model get() = GlobalContext.get().get<CyriNixAppViewModel>()

    @After
    fun closeApp() {
        scenario?.close()
        stopKoin()
        StreamProviderEngine.requireRemoteConfiguration = false
        StreamProviderEngine.resetRemoteProviderOverrides()
    }

    /** Waits while moving the main looper's clock, so delayed work such as the search debounce runs. */
    protected fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }
}
