package tech.cyrinix.app.integrations

import android.content.Context

/**
 * Static holder to carry Android context & permission requesting hooks down to the
 * SystemIntegrationController.
 */
internal object AndroidIntegrationContextHolder {
    /**
     * Stays null until the host sets it; every controller method returns early while it is null.
     */
    var applicationContext: Context? = null
    var onRequestNotificationPermission: (() -> Unit)? = null
}
