/*
 * Tests CyriNixAppViewModel without any UI. Each test builds the Koin graph with start, resolves
 * the model and calls its methods. It then polls the model's state flows through await, which
 * idles Robolectric's main looper between checks. Backend behaviour is switched through
 * StubSettings system properties, set before start or between steps. Results are checked in the
 * model and also straight against the backend, through platformApiClient or a raw HTTP call.
 * emptyStore and stop keep tests apart: the first empties the persistent store, and the second
 * stops Koin and resets process-wide state so that start can run again. Tests that need an account
 * call signUp, which returns a fresh email.
 */
package tech.cyrinix.app.viewmodel

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.cyrinix.app.core.database.AndroidDatabaseHolder
import tech.cyrinix.app.core.database.CyriNixRepository
import tech.cyrinix.app.core.models.AudioMode
import tech.cyrinix.app.core.models.CyriNixTab
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.core.network.BackendConnectionState.CONNECTED_AND_READY
import tech.cyrinix.app.core.network.BackendConnectionState.MAINTENANCE_MODE
import tech.cyrinix.app.core.network.BackendConnectionState.SERVER_UNAVAILABLE
import tech.cyrinix.app.core.network.BackendConnectionState.UPDATE_REQUIRED
import tech.cyrinix.app.core.network.CloudSyncRequestPayload
import tech.cyrinix.app.core.network.PlatformApiResult
import tech.cyrinix.app.core.providers.StreamProviderEngine
import tech.cyrinix.app.di.initCyriNixKoin
import tech.cyrinix.app.integrations.AndroidIntegrationContextHolder
import tech.cyrinix.stubs.StubServers
import tech.cyrinix.stubs.StubSettings

/**
 * The view model as initCyriNixKoin builds it for MainActivity, against the stand-in servers. The
 * database lives as long as the test JVM, so each test starts from an emptied library and no
 * session; the backend keeps its accounts, so each test signs up its own.
 */
@RunWith(RobolectricTestRunner::class)
class CyriNixAppViewModelTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun emptyStore() {
        // The servers must be running, and both holders must have a context, before the repository
        // below touches the store.
        StubServers.ensureStarted()
        AndroidDatabaseHolder.setApplicationContext(context)
        AndroidIntegrationContextHolder.applicationContext = context
        // A separate repository on the same store wipes the library, the search history and the
        // session before any model is built.
        CyriNixRepository().apply {
            reconcileCloudSyncData(emptyList(), emptyList(), syncedAtEpochMs = 0L)
            clearSearchHistory()
            clearCloudSession()
        }
    }

    @After
    fun stop() {
        // Stopping Koin lets the next start register a new graph, whether in the next test or
        // later in the same test.
        stopKoin()
        // The switches are system properties and would otherwise leak into later tests.
        System.clearProperty(StubSettings.MAINTENANCE)
        System.clearProperty(StubSettings.HEALTH_NOT_READY)
        // The app's start sets the process-wide provider state; later tests expect its defaults.
        StreamProviderEngine.requireRemoteConfiguration = false
        StreamProviderEngine.resetRemoteProviderOverrides()
    }

    private fun start(appVersion: String = "1.0.4"): CyriNixAppViewModel {
        // The default version 1.0.4 passes the backend's minimum of 1.0.0; the update test passes
        // 0.9.0 instead.
        initCyriNixKoin("", "https://api.backend.example", false, "android", appVersion) { androidContext(context) }
        return GlobalContext.get().get()
    }

    /** Runs the main looper (without moving its clock) until the condition holds. */
    private fun await(what: String, condition: () -> Boolean) {
        // The deadline is wall-clock time, 20 seconds ahead. idle runs only tasks that are already
        // due, so delayed work such as the search debounce never fires inside await.
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            // Sleeping between polls gives network work off the main thread time to finish.
            Thread.sleep(20)
        }
    }

    private fun ready() = start().also { model ->
        await("the gate") { model.connectionState.value == CONNECTED_AND_READY }
    }

    private fun signUp(model: CyriNixAppViewModel): String {
        // A random UUID keeps emails unique, because the backend keeps accounts from earlier
        // tests.
        val email = "viewer-${UUID.randomUUID()}@backend.example"
        model.registerCloudAccount("Test Viewer", email, "secret-pass")
        await("the first sync") { model.cloudSyncStatusMessage.value == "Cloud library synchronised." && !model.isCloudSyncBusy.value }
        // The sign-up's device and session refreshes run beside the sync and are not covered by the
        // busy flag: a later sign-out would make them fail. A refresh after the sync (which
        // registered the device) outlasts them.
        model.refreshRegisteredDevices()
        // Both lists must be non-empty, which shows the refresh has completed.
        await("the device and session lists") { model.registeredDevices.value.isNotEmpty() && model.activeSessions.value.isNotEmpty() }
        return email
    }

    @Test
    fun healthDownGatesAndRetryOrForegroundProbeFollowIt() {
        // Readiness is switched off before start, so the very first gate check fails.
        System.setProperty(StubSettings.HEALTH_NOT_READY, "true")
        val model = start()
        await("the gate failure") { model.connectionState.value == SERVER_UNAVAILABLE }
        // The gate records the health endpoint's 503 in the diagnostics and loads no home feed.
        assertEquals(503, model.diagnostics.value.httpStatusCode)
        assertNull(model.homeFeed.value)

        System.clearProperty(StubSettings.HEALTH_NOT_READY)
        // With readiness restored, Retry passes the gate, loads the feed and resets the retrying
        // flag.
        model.retryBackendConnection()
        await("Home after Retry") { model.connectionState.value == CONNECTED_AND_READY && model.homeFeed.value != null }
        assertTrue(model.homeFeed.value!!.topTenToday.isNotEmpty())
        assertEquals(200, model.diagnostics.value.httpStatusCode)
        assertFalse(model.isRetryingConnection.value)

        System.setProperty(StubSettings.HEALTH_NOT_READY, "true")
        // Coming to the foreground probes health again, which can send a ready app back to the
        // gate.
        model.onAppForegrounded()
        await("the foreground probe") { model.connectionState.value == SERVER_UNAVAILABLE }
    }

    @Test
    fun maintenanceAndUpdateRequiredGateTheApp() {
        System.setProperty(StubSettings.MAINTENANCE, "true")
        val maintained = start()
        await("maintenance") { maintained.connectionState.value == MAINTENANCE_MODE }
        assertEquals("CyriNix services are being upgraded. Please check back in a few minutes.", maintained.maintenanceNotice.value)
        // Koin is stopped and maintenance cleared before a second model is built on a new graph.
        stopKoin()
        System.clearProperty(StubSettings.MAINTENANCE)

        val outdated = start(appVersion = "0.9.0")
        await("update required") { outdated.connectionState.value == UPDATE_REQUIRED }
        // The backend requires 1.0.0, which is above 0.9.0, so the gate stays shut with this
        // minimum and message.
        assertEquals("1.0.0", outdated.diagnostics.value.minRequiredVersion)
        assertEquals("Version 1.0.0 or newer is required to connect to CyriNix.", outdated.diagnostics.value.errorMessage)
        // The gate blocks the app's actions.
        outdated.selectTab(CyriNixTab.SEARCH)
        // The selected tab stays on HOME, so selecting another tab has no effect while gated.
        assertEquals(CyriNixTab.HOME, outdated.selectedTab.value)
    }

    @Test
    fun searchIsDebouncedAndKeepsOnlyQueriesWithResults() {
        val model = ready()
        model.updateSearchQuery("quiet")
        // The second query replaces the first within the debounce window, so only harbor is ever
        // searched and recorded.
        model.updateSearchQuery("harbor")
        // Real time passes, the looper's clock does not: the debounce holds the request back.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        // The searching flag is already true, yet no request has run and no results exist.
        assertTrue(model.isSearching.value)
        assertTrue(model.searchResults.value.isEmpty())

        // Moving the looper's clock 300 ms forward releases the debounced search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        await("the results") { !model.isSearching.value }
        // The expected ids are the backend's two matches for harbor.
        assertEquals(setOf(1007, 2001), model.searchResults.value.map { it.id }.toSet())

        model.updateSearchQuery("no such title")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        await("the empty result") { !model.isSearching.value }
        assertTrue(model.searchResults.value.isEmpty())
        // The history holds only harbor: a query that returned nothing is not recorded, and quiet
        // was never searched.
        assertEquals(listOf("harbor"), model.repository.searchHistory.value)
    }

    @Test
    fun seriesDetailsShowFirstSeasonAndAnotherSeasonsEpisodes() {
        val model = ready()
        await("the series catalog") { model.seriesCatalog.value.any { it.id == 2002 } }
        // Details can only be opened for an item the catalog has loaded.
        model.openMediaDetails(model.seriesCatalog.value.first { it.id == 2002 })
        await("the details") { !model.isDetailLoading.value }
        assertNull(model.detailError.value)
        // Details open on season 1, whose first episode is The Drowned Bell, six episodes in all.
        assertEquals(1, model.selectedSeasonNumber.value)
        assertEquals("The Drowned Bell", model.seasonEpisodes.value.first().name)
        assertEquals(6, model.seasonEpisodes.value.size)

        model.selectSeason(3)
        // The wait checks the season number, so season 1's list cannot satisfy it.
        await("season 3") { model.seasonEpisodes.value.firstOrNull()?.seasonNumber == 3 }
        assertEquals(6, model.seasonEpisodes.value.size)
        model.closeMediaDetails()
        assertNull(model.selectedMediaItem.value)
    }

    @Test
    fun watchlistToggleSyncsAddAndRemovalAndTelemetryReachesBackend() {
        val model = ready()
        signUp(model)
        val token = model.repository.cloudAuthToken.value!!
        // Counting before the action lets the later check look for an increase, whatever events
        // earlier tests sent.
        val adds = telemetryCount("watchlist_add")
        await("the series catalog") { model.seriesCatalog.value.any { it.id == 2001 } }
        val show = model.seriesCatalog.value.first { it.id == 2001 }
        // An empty sync payload returns the backend's watchlist; single fails unless there is
        // exactly one entry for 2001.
        fun remote() = runBlocking { model.platformApiClient.synchronizeStateResult(token, CloudSyncRequestPayload()) }
            .let { (it as PlatformApiResult.Success).data.watchlist.single { item -> item.mediaId == 2001 } }

        model.toggleWatchlist(show)
        await("the sync of the add") { !model.isCloudSyncBusy.value }
        assertEquals(listOf(show.id), model.repository.watchlist.value.map { it.id })
        // A series is stored on the backend with media type tv.
        assertEquals("tv", remote().mediaType)
        assertNull(remote().deletedAtEpochMs)
        await("the watchlist_add event") { telemetryCount("watchlist_add") > adds }

        model.toggleWatchlist(show)
        await("the sync of the removal") { !model.isCloudSyncBusy.value }
        assertTrue(model.repository.watchlist.value.isEmpty())
        // Removal keeps the remote entry but gives it a deletion time.
        assertTrue(remote().deletedAtEpochMs != null)
    }

    @Test
    fun accountSignUpSignInProfileSignOutAndWrongPassword() {
        val model = ready()
        val email = signUp(model)
        assertEquals("Test Viewer", model.repository.cloudAccountName.value)
        model.signOutCloudAccount()
        assertNull(model.repository.cloudAuthToken.value)
        // An empty password is refused before any request, so the error is set immediately.
        model.signInToCloudAccount(email, "")
        assertEquals("Enter your email address and password.", model.cloudSyncError.value)

        model.signInToCloudAccount(email, "wrong-password")
        await("the sign-in error") { model.cloudSyncError.value != null }
        // A wrong password yields the backend's credential message and stores no token.
        assertEquals("Invalid email address or password.", model.cloudSyncError.value)
        assertNull(model.repository.cloudAuthToken.value)
        // A malformed email is refused (HTTP 400) by a working backend: no gate.
        model.signInToCloudAccount("viewer@backend", "secret-pass")
        await("the refusal") { model.cloudSyncError.value == "Authentication service returned HTTP 400." }
        assertEquals(CONNECTED_AND_READY, model.connectionState.value)

        model.signInToCloudAccount(email, "secret-pass")
        await("the session") { model.repository.cloudAuthToken.value != null }
        assertNull(model.cloudSyncError.value)
        // Only the name changes; the other two arguments are null and the email stays as it was.
        model.updateCloudProfile("Renamed Viewer", null, null)
        await("the profile") { model.repository.cloudAccountName.value == "Renamed Viewer" }
        assertEquals(email, model.repository.cloudAccountEmail.value)

        val token = model.repository.cloudAuthToken.value!!
        model.signOutCloudAccount()
        // Sign-out clears local state at once, but the server session ends later, so the old token
        // is polled until it is refused.
        await("the server sign-out") {
            runBlocking { model.platformApiClient.fetchProfileResult(token) } is PlatformApiResult.Failure
        }
        assertNull(model.repository.cloudAccountEmail.value)
    }

    @Test
    fun signedInDeviceRegistersSessionsLoadAndRevokesEndThemOnBackend() {
        val model = ready()
        val email = signUp(model)
        // Sign-up registers exactly one device, under this name.
        assertEquals("CyriNix Android", model.registeredDevices.value.single().deviceName)

        fun signInElsewhere() = runBlocking { model.platformApiClient.signInResult(email, "secret-pass") as PlatformApiResult.Success }.data.bearerToken
        fun refused(token: String) = runBlocking { model.platformApiClient.fetchProfileResult(token) } is PlatformApiResult.Failure
        // Two sessions are signed in outside the model, so three are listed after the refresh.
        val others = List(2) { signInElsewhere() }
        model.refreshActiveSessions()
        await("three sessions") { model.activeSessions.value.size == 3 }
        // The backend lists sessions in sign-in order: this one, then the two others.
        val ids = model.activeSessions.value.map { it.id }
        model.revokeActiveSession(ids[1])
        // Revoking the middle session leaves the first and the third, in the same order.
        await("one revoked") { model.activeSessions.value.map { it.id } == listOf(ids[0], ids[2]) }
        // ids[1] is the first outside session, so only the first token in others is refused.
        assertEquals(listOf(true, false), others.map(::refused))

        model.revokeOtherSessions()
        await("the others revoked") { model.activeSessions.value.map { it.id } == listOf(ids[0]) }
        // After the previous revoke, exactly one other session remained, hence the count of 1.
        assertEquals("Signed out of 1 other session(s).", model.cloudSyncStatusMessage.value)
        assertTrue(refused(others[1]))
        // The model's own session survives.
        assertFalse(refused(model.repository.cloudAuthToken.value!!))
    }

    @Test
    fun continueWatchingRemovedFromHomeAndClearedFromSettingsReachBackend() {
        val model = ready()
        signUp(model)
        val token = model.repository.cloudAuthToken.value!!
        // Maps each continue-watching media id on the backend to whether it carries a deletion
        // time.
        fun deletedRemotely() = runBlocking { model.platformApiClient.synchronizeStateResult(token, CloudSyncRequestPayload()) }
            .let { (it as PlatformApiResult.Success).data.continueWatching.associate { item -> item.mediaId to (item.deletedAtEpochMs != null) } }
        // A film and a series are recorded locally; the sync below uploads both entries.
        model.recordPlaybackProgress(MediaItem(id = 1001, title = "Film"), 1, 1, "Server", 600.0, 3000.0)
        model.recordPlaybackProgress(MediaItem(id = 2001, name = "Show", mediaType = "tv"), 2, 3, "Server", 60.0, 1500.0)
        model.synchronizeWithCloud()
        await("the progress sync") { !model.isCloudSyncBusy.value }
        assertEquals(mapOf(1001 to false, 2001 to false), deletedRemotely())

        // One entry removed from the Home row.
        model.removeContinueWatching(1001)
        await("the removal sync") { !model.isCloudSyncBusy.value }
        assertEquals(listOf(2001), model.repository.continueWatching.value.map { it.media.id })
        // Removing one entry marks only 1001 as deleted on the backend.
        assertEquals(mapOf(1001 to true, 2001 to false), deletedRemotely())

        // All cleared, as the settings button does it.
        model.repository.clearAllContinueWatching()
        // The explicit sync carries the clearing to the backend, which then marks both entries
        // deleted.
        model.synchronizeWithCloud()
        await("the clearing sync") { !model.isCloudSyncBusy.value }
        assertTrue(model.repository.continueWatching.value.isEmpty())
        assertEquals(mapOf(1001 to true, 2001 to true), deletedRemotely())
    }

    @Test
    fun preferenceChangeReachesBackend() {
        val model = ready()
        signUp(model)
        val token = model.repository.cloudAuthToken.value!!
        // Choosing the opposite of the stored mode guarantees a real change, whatever the default
        // is. The backend value is compared through rawValue.
        val target = if (model.repository.preferredAudioMode.value == AudioMode.DUB) AudioMode.SUB else AudioMode.DUB
        model.setAudioMode(target)
        await("the preferences on the backend") {
            val remote = runBlocking { model.platformApiClient.fetchPreferencesResult(token) }
            (remote as? PlatformApiResult.Success)?.data?.preferredAudioMode == target.rawValue
        }
    }

    /** How many events of this type the backend has received, read from its answer to one probe event. */
    private fun telemetryCount(type: String): Int = runBlocking {
        // Each call posts one test_probe event and reads data.byType[type] from the reply. A type
        // missing from the reply counts as 0. The probe itself is counted too, but only under
        // test_probe.
        HttpClient().use { client ->
            val answer = client.post("https://api.backend.example/api/v1/telemetry/events") {
                contentType(ContentType.Application.Json)
                setBody("""{"events":[{"eventType":"test_probe"}]}""")
            }.bodyAsText()
            Json.parseToJsonElement(answer).jsonObject["data"]!!.jsonObject["byType"]!!.jsonObject[type]?.jsonPrimitive?.int ?: 0
        }
    }
}
