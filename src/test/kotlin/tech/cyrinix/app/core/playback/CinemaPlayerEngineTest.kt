/*
 * Tests CinemaPlayerEngine's server choice and stream URLs, then the NativeCinemaViewport and
 * HeroInlineTrailerSurface composables under Robolectric. session() builds an engine with an
 * optional preferred server name and starts it through initializeSession; state.value then holds
 * the active server, the resolved URL and the loading flag. The surface tests compose into a
 * ComponentActivity and idle the main looper so composition and view creation run. They then find
 * the WebView or PlayerView by walking the view tree and inspect it through Robolectric shadows.
 * Provider overrides are process-wide, so they are reset after every test.
 */
package tech.cyrinix.app.core.playback

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.ui.PlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.cyrinix.app.core.models.AudioMode
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.core.providers.StreamProviderEngine

@RunWith(RobolectricTestRunner::class)
class CinemaPlayerEngineTest {
    private val movie = MediaItem(id = 550, title = "Movie", mediaType = "movie")
    private val show = MediaItem(id = 1399, name = "Show", mediaType = "tv")
    /**
     * mediaType "anime" selects the anime server list; when no MAL id is given, this id is used in
     * the TMDB route instead.
     */
    private val anime = MediaItem(id = 37854, name = "Anime", mediaType = "anime")

    /**
     * applyRemoteProviderOverrides changes StreamProviderEngine's process-wide server
     * configuration, so without this reset the sub-only anime override would decide server choice
     * in later tests.
     */
    @After
    fun resetProviders() = StreamProviderEngine.resetRemoteProviderOverrides()

    /**
     * Defaults are season 1, episode 1, SUB audio, no MAL id and resume 0; the fifth argument of
     * initializeSession is null in every session here.
     */
    private fun session(media: MediaItem, preferred: String? = null, season: Int = 1, episode: Int = 1, malId: Int? = null, resume: Double = 0.0) =
        CinemaPlayerEngine(preferred).apply { initializeSession(media, season, episode, AudioMode.SUB, null, malId, resume) }

    @Test
    fun preferredServerIsHonouredAndDubSwitchesToADubServer() {
        // The preferred name wins over the default, which the failover test shows is a different
        // movie host.
        assertEquals("https://player.videasy.to/movie/550", session(movie, "Videasy 4K").state.value.resolvedStreamUrl)
        // Dub on a movie server keeps its URL, which is not reloaded: the playing stream stays ready.
        val playing = session(movie).apply { markStreamReady(); changeAudioMode(AudioMode.DUB) }
        // Ready is marked before the switch, so a reload caused by the dub change would have set
        // isLoading back to true.
        assertFalse(playing.state.value.isLoading)
        // The backend's provider config marks the top anime server sub-only.
        StreamProviderEngine.applyRemoteProviderOverrides(listOf(animeOverride("VidFast Anime 4K", 1, dub = false), animeOverride("VidLink Anime 4K", 2, dub = true)))
        // With SUB audio the engine starts on the priority-1 server, even though that server has
        // no dub.
        val engine = session(anime, episode = 3, malId = 21)
        assertEquals("VidFast Anime 4K", engine.state.value.activeServer.name)
        engine.changeAudioMode(AudioMode.DUB)
        // DUB moves to the priority-2 server, the one with dub support, and its route ends in /dub
        // while keeping MAL id 21 and episode 3.
        assertEquals("https://vidlink.pro/anime/21/3/dub?fallback=true&primaryColor=FFFFFF&autoplay=true", engine.state.value.resolvedStreamUrl)
    }

    @Test
    fun streamUrlIsBuiltForAMovieAnEpisodeAndAnime() {
        // A resume of 1200.0 s becomes startAt=1200 after this server's fixed parameters; the
        // other sessions resume at 0 and their URLs carry no startAt.
        assertEquals(
            "https://vidlink.pro/movie/550?primaryColor=FFFFFF&secondaryColor=141416&iconColor=FFFFFF&autoplay=true&startAt=1200",
            session(movie, "VidLink Pro", resume = 1200.0).state.value.resolvedStreamUrl,
        )
        val tv = session(show, season = 2, episode = 5)
        // Season and episode go into the path after the id: 1399/2/5.
        assertEquals("https://vidfast.vc/tv/1399/2/5?autoPlay=true&nextButton=true", tv.state.value.resolvedStreamUrl)
        // A series with only a year as releaseDate (as a synced one comes back) stays a series.
        assertEquals(tv.state.value.resolvedStreamUrl, session(show.copy(releaseDate = "2011"), season = 2, episode = 5).state.value.resolvedStreamUrl)
        // Changing the episode rebuilds the URL on the same server, now 1399/3/1.
        tv.changeEpisode(3, 1)
        assertEquals("https://vidfast.vc/tv/1399/3/1?autoPlay=true&nextButton=true", tv.state.value.resolvedStreamUrl)
        // The anime route carries MAL id 21, episode 4 and the audio mode; the default season 1
        // does not appear in it.
        assertEquals(
            "https://vidlink.pro/anime/21/4/sub?fallback=true&primaryColor=FFFFFF&autoplay=true",
            session(anime, "VidLink Anime 4K", episode = 4, malId = 21).state.value.resolvedStreamUrl,
        )
        // Without a MAL id the MAL route falls back to the TMDB one.
        assertEquals(
            "https://vidlink.pro/tv/37854/1/4?primaryColor=FFFFFF&nextbutton=true&autoplay=true",
            session(anime, "VidLink Anime 4K", episode = 4).state.value.resolvedStreamUrl,
        )
    }

    @Test
    fun aMainFrameLoadErrorInTheSurfaceFailsOverToTheNextServer() {
        val engine = session(movie)
        // setup() takes the activity through create, start and resume, so setContent has a window
        // to attach to.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            val state by engine.state.collectAsState()
            // Both URL arguments get the resolved URL here, while the native-player test passes an
            // arbitrary first string; the callbacks wire page success and failure back to the
            // engine.
            NativeCinemaViewport(state.resolvedStreamUrl, state.resolvedStreamUrl, state.playbackMode, engine::markStreamReady, engine::onStreamErrorAndFailover)
        }
        // Runs pending main-looper work so composition creates the WebView and loads the URL.
        shadowOf(Looper.getMainLooper()).idle()
        val webView = findWebView(activity.window.decorView)!!
        val web = shadowOf(webView)
        // With no preferred server, the default first movie server is loaded.
        assertEquals("https://vidfast.vc/movie/550?autoPlay=true", web.lastLoadedUrl)

        // A failed sub-resource keeps the server; a failed page moves on.
        web.webViewClient.onReceivedError(webView, request(mainFrame = false), null)
        // Only this main-frame error starts failover; the sub-resource error before it left the
        // URL as it was.
        web.webViewClient.onReceivedError(webView, request(mainFrame = true), null)
        // The failed page's error page finishing is no success.
        web.webViewClient.onPageFinished(webView, "https://vidfast.vc/movie/550")
        // Still loading, because the finished error page must not reach markStreamReady.
        assertTrue(engine.state.value.isLoading)
        // The next server's URL reaches the WebView only after the main looper runs again.
        shadowOf(Looper.getMainLooper()).idle()
        // The second movie server in order receives the same movie id 550.
        assertEquals("https://vidlink.pro/movie/550?primaryColor=FFFFFF&secondaryColor=141416&iconColor=FFFFFF&autoplay=true", web.lastLoadedUrl)

        // Past the last server the order wraps around and skips the server that failed.
        engine.selectServer(StreamProviderEngine.movieServers.last())
        // With the last server active, failover wraps to the list's start, skips the first server
        // that failed above and lands on the second.
        engine.onStreamErrorAndFailover(null)
        assertEquals("VidLink Pro", engine.state.value.activeServer.name)
    }

    @Test
    fun aNewTrailerKeyLoadsIntoTheSameLiveWebView() {
        // A Compose state read inside setContent, so changing it recomposes the trailer surface.
        val key = mutableStateOf("trailerOne")
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { HeroInlineTrailerSurface(youtubeKey = key.value, muted = true) }
        shadowOf(Looper.getMainLooper()).idle()
        val web = shadowOf(findWebView(activity.window.decorView)!!)
        key.value = "trailerTwo"
        shadowOf(Looper.getMainLooper()).idle()
        // The new key must reuse the live WebView rather than destroy and replace it, and the page
        // for it is loaded through loadDataWithBaseURL with the new videoId in its HTML.
        assertFalse(web.wasDestroyCalled())
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("videoId: 'trailerTwo'"))
    }

    @Test
    fun theNativePlayerIsReleasedWhenItsSurfaceLeaves() {
        val shown = mutableStateOf(true)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // NATIVE_HLS_MP4 mode shows a PlayerView instead of a WebView, and the surface stays
        // composed only while shown is true.
        activity.setContent { if (shown.value) NativeCinemaViewport("k", "https://cdn.example/stream.mp4", StreamPlaybackMode.NATIVE_HLS_MP4, {}, {}) }
        shadowOf(Looper.getMainLooper()).idle()
        // Set by the analytics listener once the ExoPlayer is released.
        var released = false
        (findView(activity.window.decorView, PlayerView::class.java)!!.player as ExoPlayer).addAnalyticsListener(object : AnalyticsListener {
            override fun onPlayerReleased(eventTime: AnalyticsListener.EventTime) { released = true }
        })
        // Dropping the surface from composition must release the player, which fires
        // onPlayerReleased on the next looper idle.
        shown.value = false
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(released)
    }

    /**
     * The name fills several string slots of RemoteProviderOverride; only priority and the final
     * dub flag differ between calls.
     */
    private fun animeOverride(name: String, priority: Int, dub: Boolean) =
        StreamProviderEngine.RemoteProviderOverride(name, name, "anime", name, priority, "4K", "", true, true, true, dub)

    /**
     * A minimal WebResourceRequest in which only isForMainFrame varies, the property that decides
     * whether the engine fails over.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse("https://vidfast.vc/movie/550")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun findWebView(view: View): WebView? = findView(view, WebView::class.java)

    /**
     * Depth-first: returns the view itself if it has the type, else the first match among its
     * children in order, and null when none matches.
     */
    private fun <T : View> findView(view: View, type: Class<T>): T? = view.takeIf(type::isInstance)?.let(type::cast)
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findView(group.getChildAt(it), type) } }
}
