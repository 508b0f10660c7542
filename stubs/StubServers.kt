// Stand-in for every server the app talks to: one HTTPS server on 127.0.0.1:443 that answers, by
// the request's Host, as the TMDB v3 API (TmdbStub), TMDB's image CDN (ImageCdnStub), AniList's
// GraphQL API (AniListStub) and the app's platform backend (PlatformBackendStub). The host names
// reach it through stubs/hosts and its certificate is made by build/stub-certificate.sh.
package tech.cyrinix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.LocalDate
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** One answer of a stub: status, body bytes, content type and extra headers. */
class StubResponse(
    val status: Int,
    val body: ByteArray,
    val contentType: String = "application/json; charset=utf-8",
    val headers: Map<String, String> = emptyMap(),
) {
    constructor(status: Int, json: JsonElement, headers: Map<String, String> = emptyMap()) :
        this(status, json.toString().toByteArray(), headers = headers)
}

/** One request as the stubs read it: method, path, decoded query, body text and headers. */
class StubRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val body: String,
    private val headers: Map<String, String>,
) {
    fun header(name: String): String? = headers[name.lowercase()]
}

/**
 * Settings of a run, read at each request from system properties so that a test in any Robolectric
 * sandbox can switch them: the bootstrap in maintenance mode, the readiness check answering not ready.
 */
object StubSettings {
    const val MAINTENANCE = "cyrinix.stubs.maintenance"
    const val HEALTH_NOT_READY = "cyrinix.stubs.healthNotReady"
    val maintenance get() = System.getProperty(MAINTENANCE) == "true"
    val healthNotReady get() = System.getProperty(HEALTH_NOT_READY) == "true"
}

object StubServers {
    private const val STARTED_PROPERTY = "cyrinix.stubs.started"
    const val HOST = "127.0.0.1"
    const val PORT = 443

    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Starts the stubs once per JVM, for tests: Robolectric loads this class again in each sandbox,
     * so the guard is a system property, not a field. While another JVM holds the port (a second
     * test run on this machine), it waits up to five minutes for it.
     */
    @JvmStatic
    fun ensureStarted() {
        synchronized(System.getProperties()) {
            if (System.getProperty(STARTED_PROPERTY) != null) return
            allowPatchRequests()
            val deadline = System.currentTimeMillis() + 300_000
            while (true) {
                try {
                    start()
                    break
                } catch (busy: BindException) {
                    if (System.currentTimeMillis() > deadline) throw IllegalStateException("$HOST:$PORT stays in use by another process", busy)
                    Thread.sleep(1_000)
                }
            }
            System.setProperty(STARTED_PROPERTY, "$HOST:$PORT")
        }
    }

    /** Binds 127.0.0.1:443 with the certificate from target/stubs and serves until the JVM ends. */
    fun start(projectDir: File = File(".")): HttpsServer {
        val data = json.decodeFromString(StubCatalog.serializer(), File(projectDir, "stubs/catalog.json").readText())
        val today = LocalDate.now()
        val tmdb = TmdbStub(data, today)
        val images = ImageCdnStub()
        val anilist = AniListStub(data)
        val backend = PlatformBackendStub(data.backend)

        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(projectDir, "target/stubs/server.p12").inputStream().use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }.keyManagers
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }

        val server = HttpsServer.create(InetSocketAddress(HOST, PORT), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.executor = Executors.newFixedThreadPool(4) { task -> Thread(task, "stub-server").apply { isDaemon = true } }
        server.createContext("/") { exchange ->
            val response = runCatching {
                val request = readRequest(exchange)
                when (exchange.requestHeaders.getFirst("Host")?.substringBefore(':')?.lowercase()) {
                    "api.themoviedb.org", "api.tmdb.org" -> tmdb.handle(request)
                    "image.tmdb.org" -> images.handle(request)
                    "graphql.anilist.co" -> anilist.handle(request)
                    "api.backend.example" -> backend.handle(request)
                    else -> StubResponse(421, "Unknown host".toByteArray(), "text/plain")
                }
            }.getOrElse { StubResponse(500, (it.message ?: it.toString()).toByteArray(), "text/plain") }
            response.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            exchange.responseHeaders.add("Content-Type", response.contentType)
            // A 401 goes chunked: the JDK's HttpURLConnection drops the body of a 401 to a streamed
            // POST, and a Content-Length it cannot then fill fails the call instead of giving the 401.
            val length = if (response.body.isEmpty()) -1L else if (response.status == 401) 0L else response.body.size.toLong()
            exchange.sendResponseHeaders(response.status, length)
            exchange.responseBody.use { it.write(response.body) }
        }
        server.start()
        return server
    }

    /**
     * Robolectric's host runs the app's HTTP on the JDK's HttpURLConnection, which refuses PATCH
     * (Android's accepts it, and the profile update sends it): add it to the JDK's list of methods.
     */
    private fun allowPatchRequests() {
        java.net.HttpURLConnection.getFollowRedirects() // initialises the class, so its own list is not written over
        val methods = java.net.HttpURLConnection::class.java.getDeclaredField("methods")
        val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        unsafe.putObject(unsafe.staticFieldBase(methods), unsafe.staticFieldOffset(methods),
            arrayOf("GET", "POST", "HEAD", "OPTIONS", "PUT", "DELETE", "TRACE", "PATCH"))
    }

    private fun readRequest(exchange: HttpExchange): StubRequest {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val name = URLDecoder.decode(pair.substringBefore('='), Charsets.UTF_8)
            name to URLDecoder.decode(pair.substringAfter('=', ""), Charsets.UTF_8)
        }
        val headers = exchange.requestHeaders.entries.associate { (name, values) -> name.lowercase() to values.first() }
        val body = exchange.requestBody.use { it.readBytes().decodeToString() }
        return StubRequest(exchange.requestMethod.uppercase(), exchange.requestURI.path, query, body, headers)
    }

    /**
     * Starts the stubs alone (the README command): `--maintenance` answers the bootstrap in
     * maintenance mode, `--health-not-ready` answers the readiness check as not ready.
     */
    @JvmStatic
    fun main(args: Array<String>) {
        val unknown = args.filterNot { it == "--maintenance" || it == "--health-not-ready" }
        require(unknown.isEmpty()) { "Unknown flags $unknown; known: --maintenance --health-not-ready" }
        if ("--maintenance" in args) System.setProperty(StubSettings.MAINTENANCE, "true")
        if ("--health-not-ready" in args) System.setProperty(StubSettings.HEALTH_NOT_READY, "true")
        start()
        println("CyriNix stubs listening on https://$HOST:$PORT (api.themoviedb.org, api.tmdb.org, image.tmdb.org, graphql.anilist.co, api.backend.example); stop with Ctrl+C")
    }
}
