// Stand-in for the app's platform backend (https://api.backend.example, CyriNixPlatformApiClient):
// health, bootstrap, provider config, announcements, a plain sign-in service (email and password,
// bearer tokens), profile, password change and reset, devices, sessions, cloud sync, preferences
// and telemetry. Answers use the {ok, data, error{code, message}, timestamp} envelope; the state
// (accounts, sessions, synced libraries) lives in memory while the stub runs.
package tech.cyrinix.stubs

import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class PlatformBackendStub(private val data: StubBackendData) {

    private class Account(val id: String, var name: String, var email: String, var passwordHash: String, val createdAt: Instant) {
        var emailVerified = false
        var image: String? = null
        var preferences: JsonObject = JsonObject(mapOf("updatedAtEpochMs" to JsonPrimitive(0)))
        val watchlist = mutableMapOf<String, JsonObject>()
        val progress = mutableMapOf<String, JsonObject>()
        val devices = linkedMapOf<String, JsonObject>()
    }

    private class Session(val id: String, val token: String, val accountId: String, val createdAt: Instant, val userAgent: String?, val deviceId: String?)

    private class Failure(val status: Int, val code: String, override val message: String) : Exception(message)

    private val accounts = linkedMapOf<String, Account>()
    private val sessions = linkedMapOf<String, Session>()
    private val resetTokens = mutableMapOf<String, String>()
    /** Announcement actions ("view", "read", "dismiss") by device id or account id. */
    private val interactions = mutableMapOf<String, MutableSet<Pair<String, String>>>()
    private val telemetryByType = sortedMapOf<String, Int>()
    private val emailPattern = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

    init {
        data.accounts.forEach { createAccount(it.name, it.email, it.password) }
    }

    fun handle(request: StubRequest): StubResponse = synchronized(this) {
        try {
            route(request)
        } catch (failure: Failure) {
            if (request.path.startsWith("/api/auth/")) {
                StubResponse(failure.status, buildJsonObject { put("code", failure.code); put("message", failure.message) })
            } else {
                envelope(failure.status, null, failure)
            }
        }
    }

    private fun route(request: StubRequest): StubResponse {
        val path = request.path.trimEnd('/')
        return when (request.method to path) {
            "GET" to "/api/v1/health/ready" -> health()
            "GET" to "/api/v1/app/bootstrap" -> ok(bootstrap(request))
            "GET" to "/api/v1/providers" -> ok(providersList(request.query["category"]))
            "GET" to "/api/v1/announcements" -> ok(buildJsonObject {
                val items = announcements(request)
                put("total", items.size)
                put("announcements", JsonArray(items))
            })
            "POST" to "/api/v1/announcements" -> ok(recordInteraction(request))
            "POST" to "/api/auth/sign-up/email" -> signUp(request)
            "POST" to "/api/auth/sign-in/email" -> signIn(request)
            "POST" to "/api/auth/sign-out" -> {
                sessions.remove(session(request).token)
                StubResponse(200, buildJsonObject { put("success", true) })
            }
            "GET" to "/api/v1/me" -> ok(userWrapper(account(request)))
            "PATCH" to "/api/v1/me" -> ok(updateProfile(account(request), body(request)))
            "DELETE" to "/api/v1/me" -> {
                val account = account(request)
                accounts.remove(account.id)
                sessions.values.removeIf { it.accountId == account.id }
                ok(buildJsonObject { put("deleted", true) })
            }
            "POST" to "/api/v1/me/password" -> ok(changePassword(request))
            "POST" to "/api/v1/auth/password-reset" -> ok(passwordReset(body(request)))
            "GET" to "/api/v1/me/devices" -> ok(account(request).devices.values.toList().let { devices ->
                buildJsonObject { put("total", devices.size); put("devices", JsonArray(devices)) }
            })
            "POST" to "/api/v1/me/devices" -> ok(buildJsonObject { put("device", registerDevice(account(request), body(request), synced = false)) })
            "GET" to "/api/v1/me/sessions" -> ok(listSessions(session(request)))
            "DELETE" to "/api/v1/me/sessions" -> ok(revokeSessions(session(request), request.query))
            "PUT" to "/api/v1/me/sync" -> ok(sync(account(request), body(request)))
            "GET" to "/api/v1/me/preferences" -> ok(buildJsonObject { put("preferences", account(request).preferences) })
            "PUT" to "/api/v1/me/preferences" -> {
                val account = account(request)
                account.preferences = body(request)
                ok(buildJsonObject { put("preferences", account.preferences) })
            }
            "POST" to "/api/v1/telemetry/events" -> ok(telemetry(body(request)))
            else -> throw Failure(404, "NOT_FOUND", "No route for ${request.method} $path.")
        }
    }

    // ---- Envelope, request reading, auth ----

    private fun ok(payload: JsonElement) = envelope(200, payload, null)

    private fun envelope(status: Int, payload: JsonElement?, failure: Failure?) = StubResponse(status, buildJsonObject {
        put("ok", failure == null)
        put("data", payload ?: JsonNull)
        put("error", failure?.let { buildJsonObject { put("code", it.code); put("message", it.message) } } ?: JsonNull)
        put("timestamp", Instant.now().toString())
    })

    private fun body(request: StubRequest): JsonObject =
        runCatching { StubServers.json.parseToJsonElement(request.body).jsonObject }.getOrNull()
            ?: throw Failure(400, "INVALID_BODY", "The request body must be a JSON object.")

    private fun JsonObject.string(name: String): String? = (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content
    private fun JsonObject.long(name: String): Long? = (this[name] as? JsonPrimitive)?.longOrNull

    private fun session(request: StubRequest): Session {
        val token = request.header("Authorization")?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
        return token?.let { sessions[it] }?.takeIf { it.accountId in accounts }
            ?: throw Failure(401, "UNAUTHORIZED", "Your session is missing or expired. Sign in again.")
    }

    private fun account(request: StubRequest): Account = accounts.getValue(session(request).accountId)

    private fun optionalAccount(request: StubRequest): Account? = runCatching { account(request) }.getOrNull()

    private fun hash(password: String) =
        MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun requireEmail(email: String?): String =
        email?.trim()?.lowercase()?.takeIf { emailPattern.matches(it) } ?: throw Failure(400, "INVALID_EMAIL", "Enter a valid email address.")

    private fun requirePassword(password: String?): String =
        password?.takeIf { it.length >= 8 } ?: throw Failure(400, "PASSWORD_TOO_SHORT", "Use a password of at least 8 characters.")

    private fun createAccount(name: String, email: String, password: String): Account {
        val account = Account("usr_${UUID.randomUUID().toString().take(8)}", name, email.lowercase(), hash(password), Instant.now())
        accounts[account.id] = account
        return account
    }

    private fun profile(account: Account) = buildJsonObject {
        put("id", account.id)
        put("name", account.name)
        put("email", account.email)
        put("emailVerified", account.emailVerified)
        put("role", "user")
        put("image", account.image)
        put("createdAt", account.createdAt.toString())
    }

    private fun userWrapper(account: Account) = buildJsonObject { put("user", profile(account)) }

    /** Answers as the sign-in service does: the token in a header and in the body, with the user. */
    private fun newSession(account: Account, request: StubRequest): StubResponse {
        val session = Session("ses_${UUID.randomUUID().toString().take(8)}", UUID.randomUUID().toString(), account.id, Instant.now(),
            request.header("User-Agent"), request.header("X-CyriNix-Device-Id"))
        sessions[session.token] = session
        return StubResponse(200, buildJsonObject { put("token", session.token); put("user", profile(account)) }, mapOf("set-auth-token" to session.token))
    }

    // ---- Health and configuration ----

    private fun health(): StubResponse {
        val ready = !StubSettings.healthNotReady
        val status = buildJsonObject {
            put("status", if (ready) "ready" else "not_ready")
            put("service", "cyrinix-platform")
            putJsonObject("database") { put("connected", ready); put("migrated", ready); put("latencyMs", if (ready) 3 else null) }
        }
        return if (ready) ok(status) else envelope(503, status, Failure(503, "SERVICE_NOT_READY", "The database is not ready."))
    }

    private fun bootstrap(request: StubRequest): JsonObject {
        val platform = request.query["platform"] ?: request.header("X-CyriNix-Platform") ?: "android"
        val appVersion = request.query["appVersion"] ?: request.header("X-CyriNix-App-Version") ?: "0.0.0"
        val application = data.application
        val target = application[if (platform.equals("ios", ignoreCase = true)) "ios" else "android"]?.jsonObject
        val minVersion = target?.string("minVersion") ?: "0.0.0"
        val latestVersion = target?.string("latestVersion") ?: appVersion
        val items = providerItems(null)
        return buildJsonObject {
            put("application", JsonObject(application + buildJsonObject {
                put("serverTimeEpochMs", System.currentTimeMillis())
                put("maintenanceMode", StubSettings.maintenance || (application["maintenanceMode"] as? JsonPrimitive)?.booleanOrNull == true)
                put("clientVersion", appVersion)
                put("updateRequired", (application["updateRequired"] as? JsonPrimitive)?.booleanOrNull == true || compareVersions(appVersion, minVersion) < 0)
                put("updateAvailable", compareVersions(appVersion, latestVersion) < 0)
            }))
            put("announcements", JsonArray(announcements(request)))
            putJsonObject("providers") {
                val version = (application["providerConfigVersion"] as? JsonPrimitive)?.intOrNull ?: 1
                put("version", version)
                put("configVersion", version)
                put("totalEnabled", items.size)
                putJsonObject("grouped") {
                    listOf("movie", "tv", "anime", "hentai").forEach { category -> put(category, JsonArray(items.filter { it.string("category") == category })) }
                }
                put("items", JsonArray(items))
            }
        }
    }

    private fun providerItems(category: String?): List<JsonObject> = data.providers
        .filter { (it["enabled"] as? JsonPrimitive)?.booleanOrNull != false && (category == null || it.string("category") == category) }
        .sortedWith(compareBy({ it.string("category") }, { (it["priority"] as? JsonPrimitive)?.intOrNull ?: 1 }))

    private fun providersList(category: String?) = buildJsonObject {
        val items = providerItems(category?.takeIf { it.isNotBlank() })
        val version = (data.application["providerConfigVersion"] as? JsonPrimitive)?.intOrNull ?: 1
        put("configVersion", version)
        put("version", version)
        put("total", items.size)
        put("providers", JsonArray(items))
    }

    /** Semantic versions compared part by part; missing parts count as 0. */
    private fun compareVersions(a: String, b: String): Int {
        val left = a.split('.', '-').map { it.toIntOrNull() ?: 0 }
        val right = b.split('.', '-').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(left.size, right.size)) {
            val diff = left.getOrElse(i) { 0 }.compareTo(right.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }

    // ---- Announcements ----

    /**
     * The announcements for the asking platform, app version and role, published and not expired
     * (publishAt / expiresAt are kept in days from now in the data), with what this device or
     * account already did with them.
     */
    private fun announcements(request: StubRequest): List<JsonObject> {
        val platform = request.query["platform"] ?: request.header("X-CyriNix-Platform") ?: "android"
        val appVersion = request.query["appVersion"] ?: request.header("X-CyriNix-App-Version")
        val account = optionalAccount(request)
        val done = interactionKeys(request, account).flatMap { interactions[it].orEmpty() }.toSet()
        val now = Instant.now()
        return data.announcements.mapNotNull { item ->
            val publishAt = now.plusSeconds(86_400L * ((item["publishAtDays"] as? JsonPrimitive)?.intOrNull ?: 0))
            val expiresAt = (item["expiresAtDays"] as? JsonPrimitive)?.intOrNull?.let { now.plusSeconds(86_400L * it) }
            val id = item.string("id") ?: return@mapNotNull null
            val visible = publishAt <= now && (expiresAt == null || expiresAt > now) &&
                (item.string("targetPlatform") ?: "all").let { it == "all" || it.equals(platform, ignoreCase = true) } &&
                (item.string("targetRole") ?: "all").let { it == "all" || (account != null && it == "user") } &&
                (appVersion == null || item.string("minAppVersion")?.let { compareVersions(appVersion, it) >= 0 } != false) &&
                (appVersion == null || item.string("maxAppVersion")?.let { compareVersions(appVersion, it) <= 0 } != false)
            if (!visible) return@mapNotNull null
            JsonObject(item - "publishAtDays" - "expiresAtDays" + buildJsonObject {
                put("publishAt", publishAt.toString())
                put("expiresAt", expiresAt?.toString())
                put("isViewed", (id to "view") in done || (id to "read") in done)
                put("isRead", (id to "read") in done)
                put("isDismissed", (id to "dismiss") in done)
            })
        }.sortedBy { (it["priority"] as? JsonPrimitive)?.intOrNull ?: 100 }
    }

    private fun interactionKeys(request: StubRequest, account: Account?): List<String> = listOfNotNull(
        (request.query["deviceId"] ?: request.header("X-CyriNix-Device-Id"))?.let { "device:$it" },
        account?.let { "account:${it.id}" },
    )

    private fun recordInteraction(request: StubRequest): JsonObject {
        val body = body(request)
        val id = body.string("id") ?: throw Failure(400, "INVALID_BODY", "An announcement id is required.")
        val action = body.string("action")?.takeIf { it in setOf("view", "read", "dismiss") }
            ?: throw Failure(400, "INVALID_ACTION", "The action must be view, read or dismiss.")
        if (data.announcements.none { it.string("id") == id }) throw Failure(404, "ANNOUNCEMENT_NOT_FOUND", "No announcement $id.")
        val account = optionalAccount(request)
        val keys = listOfNotNull(body.string("deviceId")?.let { "device:$it" }) + interactionKeys(request, account)
        if (keys.isEmpty()) throw Failure(400, "INVALID_BODY", "A device id or a signed-in account is required.")
        keys.forEach { interactions.getOrPut(it) { mutableSetOf() }.add(id to action) }
        return buildJsonObject { put("id", id); put("action", action); put("recorded", true) }
    }

    // ---- Sign-in service and account ----

    private fun signUp(request: StubRequest): StubResponse {
        val body = body(request)
        val name = body.string("name")?.trim()?.takeIf { it.isNotEmpty() } ?: throw Failure(400, "INVALID_NAME", "Enter your name.")
        val email = requireEmail(body.string("email"))
        val password = requirePassword(body.string("password"))
        if (accounts.values.any { it.email == email }) throw Failure(422, "USER_ALREADY_EXISTS", "An account with this email already exists.")
        return newSession(createAccount(name, email, password), request)
    }

    private fun signIn(request: StubRequest): StubResponse {
        val body = body(request)
        val email = requireEmail(body.string("email"))
        val account = accounts.values.firstOrNull { it.email == email && it.passwordHash == hash(body.string("password").orEmpty()) }
            ?: throw Failure(401, "INVALID_EMAIL_OR_PASSWORD", "Invalid email or password.")
        return newSession(account, request)
    }

    /** Checks every sent field before changing any; a new email is unverified. */
    private fun updateProfile(account: Account, body: JsonObject): JsonObject {
        val name = body.string("name")?.trim()?.also { if (it.isEmpty()) throw Failure(400, "INVALID_NAME", "The name cannot be empty.") }
        val email = body.string("email")?.let { requireEmail(it) }?.takeIf { it != account.email }
        if (email != null && accounts.values.any { it.email == email }) throw Failure(409, "EMAIL_IN_USE", "Another account uses this email.")
        name?.let { account.name = it }
        email?.let { account.email = it; account.emailVerified = false }
        if (body.containsKey("image")) account.image = body.string("image")
        return userWrapper(account)
    }

    private fun changePassword(request: StubRequest): JsonObject {
        val current = session(request)
        val account = accounts.getValue(current.accountId)
        val body = body(request)
        if (account.passwordHash != hash(body.string("currentPassword").orEmpty())) {
            throw Failure(400, "INVALID_PASSWORD", "The current password is incorrect.")
        }
        account.passwordHash = hash(requirePassword(body.string("newPassword")))
        val revoked = if ((body["revokeOtherSessions"] as? JsonPrimitive)?.booleanOrNull != false) revokeWhere(current) { it.token != current.token } else 0
        return buildJsonObject { put("changed", true); put("message", "Password changed; $revoked other session(s) signed out.") }
    }

    /** action "request" hands out a reset token (shown as resetTokenPreview, as no mail is sent); "confirm" uses it. */
    private fun passwordReset(body: JsonObject): JsonObject = when (body.string("action")) {
        "request" -> {
            val email = requireEmail(body.string("email"))
            val account = accounts.values.firstOrNull { it.email == email }
            val token = account?.let { UUID.randomUUID().toString().take(12).also { token -> resetTokens[token] = it.id } }
            buildJsonObject {
                put("requested", true)
                put("message", "If an account exists for $email, a reset link has been sent.")
                put("resetTokenPreview", token)
            }
        }
        "confirm" -> {
            val accountId = body.string("token")?.let { resetTokens[it.trim()] }?.takeIf { it in accounts }
                ?: throw Failure(400, "INVALID_RESET_TOKEN", "The reset link is invalid or was already used.")
            accounts.getValue(accountId).passwordHash = hash(requirePassword(body.string("newPassword")))
            resetTokens.values.removeIf { it == accountId }
            sessions.values.removeIf { it.accountId == accountId }
            buildJsonObject { put("confirmed", true); put("message", "Password reset. Sign in with the new password.") }
        }
        else -> throw Failure(400, "INVALID_ACTION", "The action must be request or confirm.")
    }

    // ---- Devices and sessions ----

    private fun registerDevice(account: Account, body: JsonObject, synced: Boolean): JsonObject {
        val deviceId = body.string("deviceId")?.takeIf { it.isNotBlank() } ?: throw Failure(400, "INVALID_DEVICE", "A deviceId is required.")
        val previous = account.devices[deviceId]
        val device = buildJsonObject {
            put("id", previous?.string("id") ?: "dev_${account.devices.size + 1}")
            put("deviceId", deviceId)
            put("deviceName", body.string("deviceName") ?: previous?.string("deviceName") ?: "")
            put("platform", body.string("platform") ?: "android")
            put("appVersion", body.string("appVersion") ?: "")
            put("osVersion", body.string("osVersion"))
            put("lastSyncAt", if (synced) Instant.now().toString() else previous?.string("lastSyncAt"))
            put("lastSeenIp", "127.0.0.1")
        }
        account.devices[deviceId] = device
        return device
    }

    private fun listSessions(current: Session) = buildJsonObject {
        val mine = sessions.values.filter { it.accountId == current.accountId }
        put("total", mine.size)
        put("sessions", JsonArray(mine.map { session ->
            buildJsonObject {
                put("id", session.id)
                put("userAgent", session.userAgent)
                put("deviceId", session.deviceId)
                put("ipAddress", "127.0.0.1")
                put("createdAt", session.createdAt.toString())
                put("expiresAt", session.createdAt.plusSeconds(30 * 86_400L).toString())
                put("isCurrent", session.token == current.token)
            }
        }))
    }

    private fun revokeSessions(current: Session, query: Map<String, String>): JsonObject {
        val revoked = when (query["scope"] ?: "single") {
            "single" -> {
                val id = query["sessionId"] ?: throw Failure(400, "INVALID_SESSION", "A sessionId is required.")
                revokeWhere(current) { it.id == id }.also { if (it == 0) throw Failure(404, "SESSION_NOT_FOUND", "No session $id.") }
            }
            "others" -> revokeWhere(current) { it.token != current.token }
            "all" -> revokeWhere(current) { true }
            else -> throw Failure(400, "INVALID_SCOPE", "The scope must be single, others or all.")
        }
        return buildJsonObject { put("revokedCount", revoked) }
    }

    private fun revokeWhere(current: Session, predicate: (Session) -> Boolean): Int {
        val doomed = sessions.values.filter { it.accountId == current.accountId && predicate(it) }
        doomed.forEach { sessions.remove(it.token) }
        return doomed.size
    }

    // ---- Cloud sync ----

    /**
     * Merges watchlist and watch progress item by item: the newer of the stored and the sent entry
     * wins, by its update or deletion time, so deletions travel as entries with deletedAtEpochMs.
     * Preferences are kept when their updatedAtEpochMs is newer. Answers the merged state.
     */
    private fun sync(account: Account, body: JsonObject): JsonObject {
        (body["device"] as? JsonObject)?.let { registerDevice(account, it, synced = true) }
        fun items(name: String) = (body[name] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
        fun stamp(item: JsonObject) = maxOf(item.long("updatedAtEpochMs") ?: item.long("watchedAtEpochMs") ?: 0L, item.long("deletedAtEpochMs") ?: 0L)
        fun merge(into: MutableMap<String, JsonObject>, key: String, item: JsonObject) {
            val stored = into[key]
            if (stored == null || stamp(item) > stamp(stored)) into[key] = item
        }
        items("watchlist").forEach { merge(account.watchlist, "${it.string("mediaType")}:${it.long("mediaId")}", it) }
        items("watchProgress").forEach { item ->
            val key = item.string("contentKey")
                ?: "${item.string("mediaType")}:${item.long("mediaId")}:s${item.long("seasonNumber")}:e${item.long("episodeNumber")}"
            merge(account.progress, key, item)
        }
        (body["preferences"] as? JsonObject)?.let { sent ->
            if ((sent.long("updatedAtEpochMs") ?: 0) > (account.preferences.long("updatedAtEpochMs") ?: 0)) account.preferences = sent
        }
        val progress = JsonArray(account.progress.values.sortedByDescending { stamp(it) })
        return buildJsonObject {
            put("syncedAtEpochMs", System.currentTimeMillis())
            put("watchlist", JsonArray(account.watchlist.values.sortedByDescending { stamp(it) }))
            put("continueWatching", progress)
            put("watchProgress", progress)
            put("preferences", account.preferences)
        }
    }

    // ---- Telemetry ----

    private fun telemetry(body: JsonObject): JsonObject {
        val events = (body["events"] as? JsonArray)?.filterIsInstance<JsonObject>()
            ?: throw Failure(400, "INVALID_BODY", "An events list is required.")
        val types = events.map { it.string("eventType") ?: throw Failure(400, "INVALID_EVENT", "Every event needs an eventType.") }
        types.forEach { telemetryByType[it] = (telemetryByType[it] ?: 0) + 1 }
        return buildJsonObject {
            put("accepted", events.size)
            put("totalReceived", telemetryByType.values.sum())
            put("byType", JsonObject(telemetryByType.mapValues { JsonPrimitive(it.value) }))
        }
    }
}
