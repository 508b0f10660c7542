/*
 * Starts the Android app. It stores the application context, starts Koin with the backend
 * settings, draws transparent system bars edge to edge, and then composes the UI. Inside the
 * composition, state flows from one shared view model decide whether the system back gesture is
 * handled and which open layer it closes. A notification-permission callback is registered for as
 * long as the composition lives. Every resume tells the model the app came to the foreground.
 * A launcher shortcut's intent opens its tab, the watchlist sheet or a title once the backend is
 * ready.
 */
package tech.cyrinix.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.android.ext.android.get
import org.koin.android.ext.koin.androidContext
import org.koin.compose.koinInject
import tech.cyrinix.app.core.database.AndroidDatabaseHolder
import tech.cyrinix.app.core.models.CyriNixTab
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.core.network.BackendConnectionState
import tech.cyrinix.app.di.initCyriNixKoin
import tech.cyrinix.app.integrations.AndroidIntegrationContextHolder
import tech.cyrinix.app.ui.CyriNixApp
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both holders receive the context before Koin starts and before any UI is composed.
        AndroidDatabaseHolder.setApplicationContext(applicationContext)
        AndroidIntegrationContextHolder.applicationContext = applicationContext

        // appConfiguration hands the application context to Koin, so Android-dependent definitions
        // can resolve it.
        initCyriNixKoin(
            apiKey = BuildConfig.TMDB_API_KEY,
            backendUrl = "https://api.backend.example",
            enableLogging = true,
            buildProfile = "android",
            appVersion = BuildConfig.APP_VERSION_NAME,
            appConfiguration = {
                androidContext(applicationContext)
            }
        )
        // A rotation re-creates the activity with the same intent, so a shortcut opens only once.
        if (savedInstanceState == null) openShortcut(intent)

        // SystemBarStyle.dark with a transparent color keeps the bar icons light over content
        // drawn behind the bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
        )

        setContent {
            // koinInject can only resolve the model because Koin was started earlier in onCreate.
            val model: CyriNixAppViewModel = koinInject()
            val connectionState by model.connectionState.collectAsState()
            val activePlaybackRequest by model.activePlaybackRequest.collectAsState()
            val selectedMediaItem by model.selectedMediaItem.collectAsState()
            val showWatchlistSheet by model.repository.showWatchlistSheet.collectAsState()
            val showSettingsSheet by model.showSettingsSheet.collectAsState()
            val selectedTab by model.selectedTab.collectAsState()

            // The result callback is empty, so granting or denying the permission triggers nothing
            // here.
            val permissionLauncher = rememberLauncherForActivityResult(
                contract = ActivityResultContracts.RequestPermission()
            ) { }

            // A Unit key registers the callback once per composition. onDispose clears it so the
            // holder no longer calls a launcher from a disposed composition.
            DisposableEffect(Unit) {
                AndroidIntegrationContextHolder.onRequestNotificationPermission = {
                    // POST_NOTIFICATIONS is a runtime permission only from API 33. Older devices
                    // skip the request, and no prompt appears if the permission is already
                    // granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                    }
                }
                onDispose {
                    AndroidIntegrationContextHolder.onRequestNotificationPermission = null
                }
            }

            // This runs on every ON_RESUME, including the first one after onCreate.
            LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
                model.onAppForegrounded()
            }

            // Android System BackHandler
            BackHandler(
                enabled = (connectionState == BackendConnectionState.CONNECTED_AND_READY || activePlaybackRequest != null) && (
                    activePlaybackRequest != null || 
                    selectedMediaItem != null || 
                    showWatchlistSheet || 
                    showSettingsSheet || 
                    selectedTab != CyriNixTab.HOME
                )
            ) {
                // Handling is enabled only when the backend is ready or playback is active, and at
                // least one layer is open. Each press closes just the topmost layer, in this
                // order: player, details, watchlist sheet, settings sheet, then a non-HOME tab.
                // For example, with details open, the settings sheet shown and the SEARCH tab
                // active, presses close details, then settings, then switch to HOME. The next
                // press passes to the system because the handler is then disabled.
                if (activePlaybackRequest != null) {
                    model.closeCinemaPlayer()
                } else if (selectedMediaItem != null) {
                    model.closeMediaDetails()
                } else if (showWatchlistSheet) {
                    model.setShowWatchlistSheet(false)
                } else if (showSettingsSheet) {
                    model.setShowSettingsSheet(false)
                } else if (selectedTab != CyriNixTab.HOME) {
                    model.selectTab(CyriNixTab.HOME)
                }
            }

            // The app UI gets the same model whose flows drive the back handler, so both react to
            // the same state.
            CyriNixApp(model = model)
        }
    }

    // singleTop: a shortcut tapped while the activity is on top arrives here instead of onCreate.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openShortcut(intent)
    }

    /**
     * Launcher shortcuts: the static ones (res/xml/shortcuts.xml) carry "cyrinix_shortcut", the
     * dynamic ones from indexMediaItem a media id, type and the item itself. The model ignores
     * these calls until the backend is ready, so they wait for it.
     */
    private fun openShortcut(intent: Intent) {
        val model: CyriNixAppViewModel = get()
        lifecycleScope.launch {
            model.connectionState.first { it == BackendConnectionState.CONNECTED_AND_READY }
            when (intent.getStringExtra("cyrinix_shortcut")) {
                "search" -> model.selectTab(CyriNixTab.SEARCH)
                "watchlist" -> model.setShowWatchlistSheet(true)
                "anime" -> model.selectTab(CyriNixTab.ANIME)
            }
            val mediaId = intent.getIntExtra("cyrinix_media_id", 0)
            if (mediaId != 0) model.openMediaDetails(
                intent.getStringExtra("cyrinix_media_json")?.let { Json.decodeFromString(MediaItem.serializer(), it) }
                    ?: MediaItem(id = mediaId, mediaType = intent.getStringExtra("cyrinix_media_type"))
            )
        }
    }
}
