package tech.cyrinix.app

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.cyrinix.stubs.StubServers

/** The app's way to the stubs: its host names, port 443 and TLS, through Ktor's Android engine. */
@RunWith(RobolectricTestRunner::class)
class StubTlsTest {
    @Test
    fun backendHostAnswersOverTls() = runBlocking {
        StubServers.ensureStarted()
        val body = HttpClient().use { it.get("https://api.backend.example/api/v1/health/ready").bodyAsText() }
        assertTrue(body, body.contains("\"status\":\"ready\""))
    }
}
