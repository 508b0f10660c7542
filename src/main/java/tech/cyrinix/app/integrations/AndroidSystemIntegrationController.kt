/*
 * Implements the platform controller on Android. Each call becomes a haptic pulse, an ongoing
 * playback notification, a dynamic launcher shortcut, a delayed reminder notification or a share
 * chooser. Every operation reads the context from AndroidIntegrationContextHolder when it is
 * called and returns quietly when that context is unset, so the holder must be filled before any
 * call has an effect. Playback start, update and end share one fixed notification ID, so each
 * update replaces the previous notification and end removes it. Reminders run on the main looper
 * and are tracked per item ID, so scheduling the same item again replaces its earlier reminder.
 */
package tech.cyrinix.app.integrations

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import kotlinx.serialization.json.Json

import tech.cyrinix.app.core.models.MediaItem

class AndroidSystemIntegrationController : SystemIntegrationController {
    override val platformName: String = "Android"

    /**
     * Channel creation needs the context. If the holder is still empty at construction this does
     * nothing, and the start and reminder paths call it again later.
     */
    init {
        ensureNotificationChannels()
    }

    /**
     * This is read on every access rather than cached, so a context stored after construction is
     * still picked up.
     */
    private val context: Context?
        get() = AndroidIntegrationContextHolder.applicationContext

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Maps an item ID to its reminder that has not fired yet, so a later schedule for the same ID
     * can cancel it. Entries are removed when the reminder fires or is replaced.
     */
    private val pendingReminders = mutableMapOf<Int, Runnable>()

    private fun ensureNotificationChannels() {
        val ctx = context ?: return
        // Notification channels exist only from API 26. On older versions this returns without
        // creating any.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            
            // Channel 1: Active Playback / Mirroring Activity
            val playbackChannel = NotificationChannel(
                PLAYBACK_CHANNEL_ID,
                "CyriNix Cinema Playback",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Active CyriNix cinema session & mirror telemetry"
            }

            // Channel 2: Scheduled Watchlist Reminders
            val reminderChannel = NotificationChannel(
                REMINDER_CHANNEL_ID,
                "CyriNix Watchlist Reminders",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Scheduled reminders for saved movies, series, and anime"
            }

            // Creating a channel whose ID already exists does not duplicate it, which is why this
            // can run again on every start and reminder call.
            manager.createNotificationChannel(playbackChannel)
            manager.createNotificationChannel(reminderChannel)
        }
    }

    private fun vibrate(durationMs: Long, amplitude: Int) {
        val ctx = context ?: return
        try {
            // API 31 and later get the default vibrator from VibratorManager. Older versions use
            // the deprecated single vibrator service.
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                vm?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }

            if (vibrator != null && vibrator.hasVibrator()) {
                // Amplitude (1 to 255) applies only from API 26. Older devices vibrate for the
                // given duration at their fixed strength.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(durationMs, amplitude))
                } else {
                    @Suppress("DEPRECATION")
                    vibrator.vibrate(durationMs)
                }
            }
        } catch (_: Throwable) {
            // Vibration failures are ignored
        }
    }

    /**
     * The four haptic presets differ only in duration and amplitude. For example, the light impact
     * is a 12 ms pulse at amplitude 80 out of 255.
     */
    override fun impactLight() {
        vibrate(12L, 80)
    }

    override fun impactMedium() {
        vibrate(20L, 150)
    }

    override fun selectionChanged() {
        vibrate(8L, 60)
    }

    override fun notificationSuccess() {
        vibrate(28L, 200)
    }

    override fun startPlaybackActivity(
        item: MediaItem,
        serverName: String,
        season: Int?,
        episode: Int?,
        durationMinutes: Int
    ) {
        val ctx = context ?: return
        ensureNotificationChannels()

        val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        // Season and episode are shown only when both are given; otherwise the item's badge text
        // stands in. For example, season 2 and episode 5 on server Alpha give "S2:E5 • Alpha".
        val episodeLabel = if (season != null && episode != null) {
            "S$season:E$episode • $serverName"
        } else {
            "${item.badgeText} • $serverName"
        }

        // The bar maximum is clamped to at least 1, so a zero or negative duration still yields a
        // valid bar, and the bar starts empty.
        val notification = NotificationCompat.Builder(ctx, PLAYBACK_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(item.displayTitle)
            .setContentText(episodeLabel)
            .setOngoing(true)
            .setProgress(durationMinutes.coerceAtLeast(1), 0, false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        try {
            manager.notify(PLAYBACK_NOTIFICATION_ID, notification)
        } catch (_: SecurityException) {
            // Silently skip if alert permissions are missing
        }
    }

    /**
     * Posts under the same fixed ID, so it replaces whatever startPlaybackActivity showed. The
     * title here is fixed rather than taken from the item.
     */
    override fun updatePlaybackActivity(
        elapsedMinutes: Int,
        durationMinutes: Int,
        isPlaying: Boolean,
        serverName: String
    ) {
        val ctx = context ?: return
        val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        val statusText = if (isPlaying) "Playing on $serverName" else "Paused on $serverName"

        // The notification is ongoing only while playing, so a paused session can be swiped away.
        // At 42 of 90 minutes while playing, it reads "Playing on Alpha • 42m / 90m". A negative
        // elapsed value is clamped to 0 for the bar.
        val notification = NotificationCompat.Builder(ctx, PLAYBACK_CHANNEL_ID)
            .setSmallIcon(if (isPlaying) android.R.drawable.ic_media_play else android.R.drawable.ic_media_pause)
            .setContentTitle("CyriNix Cinema")
            .setContentText("$statusText • ${elapsedMinutes}m / ${durationMinutes}m")
            .setOngoing(isPlaying)
            .setProgress(durationMinutes.coerceAtLeast(1), elapsedMinutes.coerceAtLeast(0), false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        try {
            manager.notify(PLAYBACK_NOTIFICATION_ID, notification)
        } catch (_: SecurityException) {
            // Safe fail
        }
    }

    override fun endPlaybackActivity() {
        val ctx = context ?: return
        val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        // Cancelling by the shared ID removes whichever start or update notification is showing.
        manager.cancel(PLAYBACK_NOTIFICATION_ID)
    }

    override fun indexMediaItem(item: MediaItem) {
        val ctx = context ?: return
        // Dynamic shortcuts need API 25, so indexing is skipped on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            try {
                // Launch intent that opens the app on this media item
                val launchIntent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.apply {
                    action = Intent.ACTION_VIEW
                    putExtra("cyrinix_media_id", item.id)
                    putExtra("cyrinix_media_type", item.resolvedContentType.rawValue)
                    // The whole item, so the title reopens with its name, art and TMDB type.
                    putExtra("cyrinix_media_json", Json.encodeToString(MediaItem.serializer(), item))
                }

                if (launchIntent != null) {
                    // The shortcut ID joins content type and item ID, so the same numeric ID under
                    // two content types gives two shortcuts, while pushing the same item again
                    // updates its shortcut. The short label is capped at 20 characters.
                    val shortcut = ShortcutInfoCompat.Builder(ctx, "media_${item.resolvedContentType.rawValue}_${item.id}")
                        .setShortLabel(item.displayTitle.take(20))
                        .setLongLabel("Watch ${item.displayTitle} on CyriNix")
                        .setIcon(IconCompat.createWithResource(ctx, android.R.drawable.ic_media_play))
                        .setIntent(launchIntent)
                        .build()

                    // At the system's limit the lowest-ranked shortcut makes room, so later items are
                    // still indexed.
                    ShortcutManagerCompat.pushDynamicShortcut(ctx, shortcut)
                }
            } catch (_: Throwable) {
                // Safe fail
            }
        }
    }

    override fun scheduleWatchReminder(item: MediaItem, delaySeconds: Long) {
        val ctx = context ?: return
        ensureNotificationChannels()

        // Request POST_NOTIFICATIONS if not granted (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The hook only asks for the permission and does not wait for the answer. The reminder
            // is still scheduled, and the runnable checks the permission again when it fires.
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                AndroidIntegrationContextHolder.onRequestNotificationPermission?.invoke()
            }
        }

        // Delays below one second are raised to one: 0 or -3 gives 1000 ms, and the default of 5
        // gives 5000 ms.
        val delayMs = delaySeconds.coerceAtLeast(1L) * 1000L

        // Clear any prior timer for this exact movie ID
        pendingReminders.remove(item.id)?.let { mainHandler.removeCallbacks(it) }

        // The runnable removes its own map entry first, so a reminder that has fired is no longer
        // held or cancellable.
        val runnable = Runnable {
            pendingReminders.remove(item.id)
            
            // Prefer the current application context
            val activeCtx = AndroidIntegrationContextHolder.applicationContext ?: ctx
            
            // Re-verify Notification Permission (Android 13+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // If the permission is still missing at fire time, the reminder is dropped without
                // a notification.
                if (ContextCompat.checkSelfPermission(activeCtx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    return@Runnable
                }
            }

            val manager = activeCtx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return@Runnable
            
            // A null year adds nothing; 2019 adds " (2019)".
            val yearStr = item.displayYear?.let { " ($it)" }.orEmpty()
            val notification = NotificationCompat.Builder(activeCtx, REMINDER_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle("Ready to Watch on CyriNix")
                .setContentText("${item.displayTitle}$yearStr is waiting in your Watchlist.")
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build()

            try {
                // The notification ID comes from the item ID, so a second reminder for the same
                // item replaces an unread one instead of stacking.
                manager.notify(item.id.hashCode(), notification)
            } catch (_: SecurityException) {
                // Safe fail
            }
        }

        // The reminder is recorded before it is posted, so a later call for the same item finds it
        // and cancels it.
        pendingReminders[item.id] = runnable
        mainHandler.postDelayed(runnable, delayMs)
    }

    override fun shareMediaItem(item: MediaItem) {
        val ctx = context ?: return
        try {
            val yearStr = item.displayYear?.let { " ($it)" } ?: ""
            val shareText = "Watch ${item.displayTitle}$yearStr in 4K HDR on CyriNix — https://www.themoviedb.org/${item.tmdbPath}/${item.id}"

            val sendIntent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, item.displayTitle)
                putExtra(Intent.EXTRA_TEXT, shareText)
            }

            val shareIntent = Intent.createChooser(sendIntent, "Share ${item.displayTitle}").apply {
                // The stored context need not be an Activity, and starting an activity from a
                // non-Activity context requires this flag.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Any failure here, such as having no app to handle the chooser, is swallowed.
            ctx.startActivity(shareIntent)
        } catch (_: Throwable) {
            // Safe fail
        }
    }
}
