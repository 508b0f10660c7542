package tech.cyrinix.app.core.database

import android.content.Context

/**
 * Static holder for the application context the SQLDelight driver opens its file with; the host
 * sets it before Koin starts.
 */
object AndroidDatabaseHolder {
    var applicationContext: Context? = null
        private set

    fun setApplicationContext(context: Context) {
        applicationContext = context.applicationContext ?: context
    }
}
