/*
 * Drives CyriNixPlatformApiClient's result-returning calls against the stub backend, which is
 * started before each test. Where the stub cannot produce an answer, the tests build HttpClient
 * instances on Ktor's MockEngine. Each call returns a PlatformApiResult, and the failure() and
 * data() helpers cast it to Failure or Success, so an unexpected outcome fails with a
 * ClassCastException. The tests cover the mapping of failures to PlatformFailureCategory, backend
 * URL validation, API-version checks with bootstrap, the account lifecycle and merging of cloud
 * sync state.
 */
package tech.cyrinix.app.core.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.HttpTimeout
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.cyrinix.stubs.StubServers
import tech.cyrinix.stubs.StubSettings
import java.util.UUID

/**
 * CyriNixPlatformApiClient against the platform backend stand-in in stubs/, as a release build
 * configures it; what the stub never answers (a bad envelope, a timeout) comes from a MockEngine
 * handed in as the client's customClient.
 */
@RunWith(RobolectricTestRunner::class)
class CyriNixPlatformApiClientTest {
    /**
     * Passes release validation because it is https to a host that is neither local nor a private
     * address, the cases rejected in releaseBuildsAcceptOnlyHttpsToRealHosts.
     */
    private val backendUrl = "https://api.backend.example"
    /**
     * JUnit builds a new test instance per test method, so each test gets its own client.
     */
    private val client = CyriNixPlatformApiClient(backendUrl, isReleaseBuild = true)

    @Before
    fun startStubs() = StubServers.ensureStarted()

    /**
     * An unchecked cast: a Success here throws ClassCastException and fails the test without an
     * assertion message.
     */
    private fun PlatformApiResult<*>.failure() = this as PlatformApiResult.Failure

    /**
     * Same as failure() for the success side; the generic T keeps the payload's type for the
     * assertions.
     */
    private fun <T> PlatformApiResult<T>.data() = (this as PlatformApiResult.Success<T>).data

    /**
     * The random UUID in the email makes each call a new account, since registering an email
     * already taken fails with 422 (see the sign-up test).
     */
    private suspend fun newAccount(): PlatformAuthSessionResult =
        client.registerResult("Ann Lee", "ann-${UUID.randomUUID()}@backend.example", "secret-pass1").data()

    @Test
    fun failuresMapToTheirCategories() = runBlocking {
        // A token the backend does not recognise maps to UNAUTHORIZED.
        assertEquals(PlatformFailureCategory.UNAUTHORIZED, client.fetchProfileResult("expired-token").failure().category)

        // The finally block clears the property even when an assertion throws, so later readiness
        // checks are not left answering 503.
        System.setProperty(StubSettings.HEALTH_NOT_READY, "true")
        try {
            val notReady = client.checkServerReadinessResult().failure()
            assertEquals(PlatformFailureCategory.SERVER_ERROR to 503, notReady.category to notReady.httpStatus)
        } finally {
            System.clearProperty(StubSettings.HEALTH_NOT_READY)
        }
        // Readiness succeeds again with the same client once the property is cleared, so the 503
        // came from the property and not from anything the client kept.
        assertTrue(client.checkServerReadinessResult() is PlatformApiResult.Success)

        // An envelope with ok true but null data has no payload to read, so the client reports
        // INVALID_RESPONSE with its own INVALID_ENVELOPE code.
        val emptyEnvelope = HttpClient(MockEngine { respond("""{"ok":true,"data":null}""") })
        val invalid = CyriNixPlatformApiClient(backendUrl, true, emptyEnvelope).checkServerReadinessResult().failure()
        assertEquals(PlatformFailureCategory.INVALID_RESPONSE to "INVALID_ENVELOPE", invalid.category to invalid.errorCode)

        // The mock waits 5 s while the request timeout is 100 ms, so HttpTimeout cancels the call
        // and the client maps that to TIMEOUT.
        val slow = HttpClient(MockEngine { delay(5_000); respond("{}") }) { install(HttpTimeout) { requestTimeoutMillis = 100 } }
        assertEquals(PlatformFailureCategory.TIMEOUT, CyriNixPlatformApiClient(backendUrl, true, slow).checkServerReadinessResult().failure().category)

        // The .invalid top-level domain is reserved and never resolves, so the lookup fails before
        // any connection and the client reports NETWORK_UNAVAILABLE.
        val unreachable = CyriNixPlatformApiClient("https://nowhere.invalid", true).checkServerReadinessResult().failure()
        assertEquals(PlatformFailureCategory.NETWORK_UNAVAILABLE, unreachable.category)
    }

    @Test
    fun releaseBuildsAcceptOnlyHttpsToRealHosts() = runBlocking {
        fun valid(url: String, release: Boolean) = CyriNixPlatformApiClient.resolveValidatedBackendUrl(url, release).isValid
        assertFalse(valid("http://api.backend.example", true))
        assertFalse(valid("https://localhost", true))
        assertFalse(valid("https://10.0.2.2:8443", true))
        assertFalse(valid("", true))
        // With isReleaseBuild false, plain http to the emulator host is accepted.
        assertTrue(valid("http://10.0.2.2:8080", false))
        // An accepted URL is kept unchanged as baseUrl.
        assertEquals("https://api.backend.example", client.baseUrl)

        // A rejected URL fails every request before anything is sent.
        val misconfigured = CyriNixPlatformApiClient("http://api.backend.example", isReleaseBuild = true)
        assertEquals(PlatformFailureCategory.CONFIGURATION_ERROR, misconfigured.checkServerReadinessResult().failure().category)
    }

    @Test
    fun bootstrapIsReadOnlyFromACompatibleApiVersion() = runBlocking {
        // Of these four pairs only 4.2.0 with 4.0.0 is accepted; 3.9.0 with 3.0.0 is refused
        // although both share a major, so matching majors is not enough on its own.
        assertTrue(CyriNixPlatformApiClient.isApiVersionCompatible("4.2.0", "4.0.0"))
        assertFalse(CyriNixPlatformApiClient.isApiVersionCompatible("5.0.0", "4.0.0"))
        assertFalse(CyriNixPlatformApiClient.isApiVersionCompatible("3.9.0", "3.0.0"))
        assertFalse(CyriNixPlatformApiClient.isApiVersionCompatible("4.1.0", "5.0.0"))

        // Takes platform, app version and device id; the stub answers with this app's application
        // id and a non-empty resolved provider list.
        val bootstrap = client.fetchBootstrapConfigurationResult("android", "1.0.4", "device-1").data()
        assertEquals("tech.cyrinix.app", bootstrap.application.applicationId)
        assertTrue(bootstrap.providers.resolvedItems.isNotEmpty())
    }

    @Test
    fun signUpSignInProfileUpdateAndSignOut() = runBlocking {
        val created = newAccount()
        assertEquals("Ann Lee", created.profile.name)
        val email = created.profile.email
        // A duplicate email is answered 422, and the client maps it to INVALID_RESPONSE rather
        // than to a separate category.
        assertEquals(PlatformFailureCategory.INVALID_RESPONSE to 422, client.registerResult("Ann", email, "secret-pass1").failure().let { it.category to it.httpStatus })

        // On a wrong password the backend's error code is passed through unchanged in errorCode.
        assertEquals("INVALID_CREDENTIALS", client.signInResult(email, "wrong-password").failure().errorCode)
        val session = client.signInResult(email, "secret-pass1").data()
        assertEquals(created.profile.id, session.profile.id)

        // Only the name is given; the fetch on the next line shows the backend stored the change
        // and did not just echo it back.
        assertEquals("Ann B. Lee", client.updateProfileResult(session.bearerToken, "Ann B. Lee", null, null).data().name)
        assertEquals("Ann B. Lee", client.fetchProfileResult(session.bearerToken).data().name)

        // signOut returns a plain Boolean, not a PlatformApiResult; the next line shows the token
        // is refused afterwards, so the session ends on the server.
        assertTrue(client.signOut(session.bearerToken))
        assertEquals(PlatformFailureCategory.UNAUTHORIZED, client.fetchProfileResult(session.bearerToken).failure().category)
    }

    @Test
    fun syncAnswersTheMergedStateOfAllDevices() = runBlocking {
        val token = newAccount().bearerToken
        fun saved(id: Int) = SyncWatchlistItemPayload(mediaId = id, mediaType = "movie", title = "Title $id", addedAtEpochMs = 5, updatedAtEpochMs = 5)
        client.synchronizeStateResult(token, CloudSyncRequestPayload(watchlist = listOf(saved(1001)))).data()

        val progress = SyncWatchProgressItemPayload("tv:2002:s1:e2", 2002, "tv", "The Saltwick Files", seasonNumber = 1, episodeNumber = 2,
            elapsedSeconds = 300, durationSeconds = 2_700, completed = false, watchedAtEpochMs = 7)
        // The first sync stored 1001 and this one sends only 1002, yet the answer holds both, so
        // the backend merges watchlists instead of replacing them.
        val merged = client.synchronizeStateResult(token, CloudSyncRequestPayload(watchlist = listOf(saved(1002)), watchProgress = listOf(progress))).data()
        assertEquals(setOf(1001, 1002), merged.watchlist.map { it.mediaId }.toSet())
        // The progress entry comes back equal in every field, including its composite id and the
        // second counts.
        assertEquals(listOf(progress), merged.watchProgress)
    }
}
