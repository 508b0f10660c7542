package tech.cyrinix.app.core.database

import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import tech.cyrinix.app.core.database.sql.CyriNixSqlDatabase

/**
 * String key-value store behind CyriNixRepository. Booleans are kept as "true" / "false" strings
 * in the same table.
 */
interface PersistentKeyValueStore {
    fun getString(key: String): String?
    fun putString(key: String, value: String)
    fun getBoolean(key: String, default: Boolean): Boolean
    fun putBoolean(key: String, value: Boolean)
    fun remove(key: String)
}

/**
 * The Android store: UserPreferenceEntity rows of the one CyriNixSqlDatabase of this process, in
 * the file cyrinix.db. Needs AndroidDatabaseHolder's context to be set first.
 */
fun createPlatformKeyValueStore(): PersistentKeyValueStore = SqlDelightKeyValueStore(sharedDatabase)

private val sharedDatabase: CyriNixSqlDatabase by lazy {
    val context = checkNotNull(AndroidDatabaseHolder.applicationContext) {
        "AndroidDatabaseHolder.setApplicationContext must run before the repository is created"
    }
    CyriNixSqlDatabase(AndroidSqliteDriver(CyriNixSqlDatabase.Schema, context, "cyrinix.db"))
}

private class SqlDelightKeyValueStore(database: CyriNixSqlDatabase) : PersistentKeyValueStore {
    private val queries = database.cyriNixDatabaseQueries

    override fun getString(key: String): String? = queries.getPreference(key).executeAsOneOrNull()

    override fun putString(key: String, value: String) = queries.setPreference(key, value)

    override fun getBoolean(key: String, default: Boolean): Boolean =
        getString(key)?.toBooleanStrictOrNull() ?: default

    override fun putBoolean(key: String, value: Boolean) = putString(key, value.toString())

    override fun remove(key: String) = queries.deletePreference(key)
}
