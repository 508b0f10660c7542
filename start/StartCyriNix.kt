/*
 * The start of CyriNix on its host here, Robolectric (README: build/start.sh); not a test. It
 * starts the stand-in servers from stubs/, launches MainActivity through create, start and resume,
 * waits until the first screen has settled (Home, or the gate screen when the backend is down),
 * writes a PNG of the window and prints the texts on screen.
 */
package tech.cyrinix.app.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.DoubleBuffer
import java.nio.FloatBuffer
import java.nio.IntBuffer
import java.nio.LongBuffer
import java.nio.ShortBuffer
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tech.cyrinix.app.MainActivity
import tech.cyrinix.app.core.network.BackendConnectionState
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel
import tech.cyrinix.stubs.StubServers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartCyriNix {
    init {
        StubServers.ensureStarted()
        // Robolectric's native graphics look up the NIO buffer classes from threads that may not load
        // them (a run then aborts with "Class not found: java/nio/…Buffer"): load them here first,
        // then the native graphics on this thread.
        listOf(ByteBuffer.allocate(1), CharBuffer.allocate(1), ShortBuffer.allocate(1), IntBuffer.allocate(1),
            LongBuffer.allocate(1), FloatBuffer.allocate(1), DoubleBuffer.allocate(1))
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val model = GlobalContext.get().get<CyriNixAppViewModel>()
        app.waitUntil(timeoutMillis = 60_000) {
            // The app's delayed work (the gate's pauses, debounces) runs as the main looper's clock moves.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val state = model.connectionState.value
            state.isTerminalError || (state == BackendConnectionState.CONNECTED_AND_READY && !model.isHomeLoading.value)
        }
        // A short settle for the images, which load on other threads and land on the main looper.
        repeat(20) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        app.waitForIdle()

        val window = (app.onRoot().fetchSemanticsNode().root as ViewRootForTest).view.rootView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        val screenshot = File("target/cyrinix-start.png").absoluteFile
        screenshot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("CyriNix started: ${model.connectionState.value}")
        println("Screenshot: $screenshot")
        println("Texts on screen:")
        app.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            generateSequence(listOf(root)) { nodes -> nodes.flatMap { it.children }.ifEmpty { null } }.flatten()
        }.forEach { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  $it") }
        }
    }
}
