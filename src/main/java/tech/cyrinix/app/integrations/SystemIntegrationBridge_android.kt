/*
 * Supplies the Android controller behind the shared interface and holds the notification channel
 * and ID constants it uses.
 */
package tech.cyrinix.app.integrations

fun createPlatformSystemIntegrationController(): SystemIntegrationController =
    AndroidSystemIntegrationController()

/** Android Notification Channel & ID Constants **/
internal const val PLAYBACK_CHANNEL_ID = "cyrinix_playback_live"
internal const val PLAYBACK_NOTIFICATION_ID = 4101
internal const val REMINDER_CHANNEL_ID = "cyrinix_watch_reminders"
