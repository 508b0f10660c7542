/*
 * Builds the app's root screen with Compose. It collects the view model's state flows and shows a
 * backend gate until the connection state is exactly CONNECTED_AND_READY. After that it shows the
 * selected tab's screen with a top bar above it and a tab bar below it. Layers for media details,
 * the watchlist, settings and announcements are drawn over the tab content, and the cinema player
 * replaces all of them while a playback request exists. Each user action is passed back to the
 * view model or its repository as a callback, so state changes flow back in through the collected
 * flows and cause recomposition.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.cyrinix.app.core.designsystem.CyriNixColors
import tech.cyrinix.app.core.designsystem.CyriNixEmptyStateView
import tech.cyrinix.app.core.designsystem.solidSurfaceCard
import tech.cyrinix.app.core.models.ContinueWatchingEntry
import tech.cyrinix.app.core.models.CyriNixTab
import tech.cyrinix.app.core.models.HomeCatalogBundle
import tech.cyrinix.app.core.models.HomeFeedFilter
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.core.network.BackendConnectionState
import tech.cyrinix.app.core.network.BackendDiagnostics
import tech.cyrinix.app.core.network.PlatformAnnouncementItem
import tech.cyrinix.app.viewmodel.CatalogSortOption
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

/**
 * Material 3 dark scheme applied once at the root. Tokens not set here keep darkColorScheme's
 * defaults, and most buttons below pass their own colors rather than relying on primary.
 */
private val CyriNixDarkColors = darkColorScheme(
    primary = Color.White,
    onPrimary = Color.Black,
    secondary = CyriNixColors.Gold,
    background = CyriNixColors.Obsidian,
    onBackground = CyriNixColors.TextPrimary,
    surface = CyriNixColors.Surface,
    onSurface = CyriNixColors.TextPrimary,
    surfaceContainer = CyriNixColors.Surface,
    error = CyriNixColors.Ruby,
)

/** Quick-search chips offered while the search field is empty. */
private val QuickSearchChips = listOf("Action", "Comedy", "Sci-Fi", "Thriller", "Romance", "Horror", "Documentary")

/**
 * The app's root on the dark theme. Until the backend gate reports CONNECTED_AND_READY it shows
 * the gate; then the selected tab's screen above the tab bar, with watchlist and settings buttons
 * on top. The layers that the back handler closes lie over the tab content.
 */
@Composable
fun CyriNixApp(model: CyriNixAppViewModel) {
    // These flows are collected at the root because the layer decisions below depend on them.
    // Watchlist sheet visibility comes from the repository, while settings visibility comes from
    // the view model.
    val connectionState by model.connectionState.collectAsState()
    val selectedTab by model.selectedTab.collectAsState()
    val selectedMediaItem by model.selectedMediaItem.collectAsState()
    val showWatchlistSheet by model.repository.showWatchlistSheet.collectAsState()
    val showSettingsSheet by model.showSettingsSheet.collectAsState()
    val activePlaybackRequest by model.activePlaybackRequest.collectAsState()
    // True while any layer covers the tab content. It is passed down so the hero trailers can
    // pause while something is drawn over them.
    val isOverlayOpen = selectedMediaItem != null || showWatchlistSheet || showSettingsSheet || activePlaybackRequest != null

    MaterialTheme(colorScheme = CyriNixDarkColors) {
        Box(modifier = Modifier.fillMaxSize().background(CyriNixColors.Obsidian)) {
            // Only this one state shows the app. Every other state, whether still loading or
            // failed, shows the gate instead.
            if (connectionState == BackendConnectionState.CONNECTED_AND_READY) {
                Column(modifier = Modifier.fillMaxSize()) {
                    // weight(1f) gives the tab area all the height the tab bar leaves. Inside this
                    // Box, later children draw on top, so the top bar sits over the tab content
                    // rather than pushing it down.
                    Box(modifier = Modifier.weight(1f)) {
                        // key(selectedTab) discards the previous tab's composition and remembered
                        // state when the tab changes. Each tab therefore starts fresh instead of
                        // reusing another tab's slots, which also resets scroll positions.
                        key(selectedTab) { TabContent(model, selectedTab, isOverlayOpen) }
                        // Drawn after the content so it overlaps the content's top edge. Screens
                        // leave room for it themselves; the search list, for example, pads its top
                        // by 56dp.
                        AppTopBar(model)
                    }
                    // A tap only calls selectTab. The new tab reaches this composable through the
                    // selectedTab flow.
                    CyriNixTabBar(selectedTab, model::selectTab)
                }
            } else {
                // The gate takes the full screen, and no tab bar or top bar is composed while it
                // shows.
                BackendGateScreen(model, connectionState)
            }
            // Layers: media details, watchlist sheet, settings sheet, then the player over everything.
            // The sheets are windows of their own, so they step aside while the player is open.
            val request = activePlaybackRequest
            // The player takes precedence. While a request exists, none of the other layers are
            // composed at all. They return once the request is null again, because their state
            // flows still hold their values.
            if (request != null) {
                CinemaPlayerScreen(model, request)
            } else {
                // Layers later in this block draw above earlier ones, so settings covers the
                // watchlist sheet, which covers media details.
                selectedMediaItem?.let { MediaDetailLayer(model, it) }
                if (showWatchlistSheet) WatchlistSheet(model)
                if (showSettingsSheet) SettingsSheet(model)
                // This layer is composed whenever there is no playback request, with no condition
                // checked here.
                AnnouncementDetailLayer(model)
            }
        }
    }
}

/**
 * Collects the feed, hero and preference state for the current tab and picks that tab's screen.
 * Because the root wraps this call in key(selectedTab), these collectors are recreated on each tab
 * switch.
 */
@Composable
private fun TabContent(model: CyriNixAppViewModel, tab: CyriNixTab, isOverlayOpen: Boolean) {
    val homeFeed by model.homeFeed.collectAsState()
    val isHomeLoading by model.isHomeLoading.collectAsState()
    val homeFilter by model.homeCategoryFilter.collectAsState()
    val heroLogos by model.heroLogos.collectAsState()
    val heroTrailers by model.heroTrailers.collectAsState()
    val isHeroMuted by model.repository.isHeroTrailerMuted.collectAsState()
    val autoplayTrailers by model.repository.autoplayTrailers.collectAsState()
    val watchlist by model.repository.watchlist.collectAsState()
    val searchQuery by model.searchQuery.collectAsState()
    val posterDensity by model.repository.posterDensity.collectAsState()
    // A "compact" density gives 4 poster columns. Any other stored value gives 3, including
    // unknown ones.
    val columns = if (posterDensity == "compact") 4 else 3
    when (tab) {
        // When the feed is null, the hero list and grid list both come out empty through
        // orEmpty(). The grid items are the feed's topTenToday list, and the hero items are chosen
        // by the view model for the current filter. Play always launches the player with the
        // arguments 1 and 1. Retry and refresh both force a reload that ignores any cached feed.
        // The selected tab is passed as its enum ordinal.
        CyriNixTab.HOME -> HomeScreenContent(
            model, homeFeed, isHomeLoading, searchQuery, homeFilter, heroLogos, heroTrailers, autoplayTrailers, isHeroMuted,
            isOverlayOpen, homeFeed?.let { model.homeHeroItems(it, homeFilter) }.orEmpty(), homeFeed?.topTenToday.orEmpty(), watchlist,
            onPlay = { model.launchCinemaPlayer(it, 1, 1) },
            onToggleWatchlist = model::toggleWatchlist,
            itemContent = { _, _, _ -> },
            onOpenDetails = model::openMediaDetails,
            onRetry = { model.loadHomeFeed(forceRefresh = true) },
            onSortChange = {},
            onFilterChange = model::selectHomeCategoryFilter,
            onSearch = model::updateSearchQuery,
            onClear = { model.updateSearchQuery("") },
            onRefresh = { model.loadHomeFeed(forceRefresh = true) },
            onDismissError = {},
            selectedTab = tab.ordinal, columns = columns, spacing = 14, pageSize = 20,
        )()
        // Search receives the home feed so its empty-query state can show that feed's trending
        // titles without a separate load.
        CyriNixTab.SEARCH -> SearchScreen(model, homeFeed, watchlist, columns)
        else -> CatalogBrowserScreen(model, tab, columns, heroLogos, heroTrailers, isHeroMuted, autoplayTrailers, isOverlayOpen, watchlist)
    }
}

/**
 * The brand text has weight(1f), so it fills the row and pushes both buttons to the end.
 * statusBarsPadding keeps the row below the system status bar. The buttons only set visibility
 * flags, and the root composes the sheets when those flags change.
 */
@Composable
private fun AppTopBar(model: CyriNixAppViewModel) {
    Row(
        modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(start = 20.dp, end = 8.dp, top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("CyriNix", color = CyriNixColors.Red, fontSize = 22.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
        IconButton(onClick = { model.setShowWatchlistSheet(true) }, modifier = Modifier.testTag("open_watchlist")) {
            Icon(Icons.Default.Bookmarks, contentDescription = "Watchlist", tint = Color.White)
        }
        IconButton(onClick = { model.setShowSettingsSheet(true) }, modifier = Modifier.testTag("open_settings")) {
            Icon(Icons.Default.Settings, contentDescription = "Settings", tint = Color.White)
        }
    }
}

/**
 * Builds one item for each CyriNixTab entry, in enum order. The selected tab uses its filled
 * symbol and the others their outline symbol. Test tags take the lowercased enum name, so HOME
 * becomes "tab_home". The icon has no content description because the label text already names the
 * tab.
 */
@Composable
private fun CyriNixTabBar(selectedTab: CyriNixTab, onSelect: (CyriNixTab) -> Unit) {
    NavigationBar(containerColor = CyriNixColors.GlassBase) {
        CyriNixTab.entries.forEach { tab ->
            val selected = tab == selectedTab
            NavigationBarItem(
                selected = selected,
                onClick = { onSelect(tab) },
                icon = { Icon(tabIcon(if (selected) tab.symbolName else tab.inactiveSymbolName), contentDescription = null) },
                label = { Text(tab.shortLabel, fontSize = 11.sp) },
                modifier = Modifier.testTag("tab_${tab.name.lowercase()}"),
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Color.White,
                    selectedTextColor = Color.White,
                    indicatorColor = CyriNixColors.SurfaceElevated,
                    unselectedIconColor = CyriNixColors.TextMuted,
                    unselectedTextColor = CyriNixColors.TextMuted,
                ),
            )
        }
    }
}

/** Maps CyriNixTab's symbol names to Material icons. */
private fun tabIcon(symbolName: String): ImageVector = when (symbolName) {
    "house.fill" -> Icons.Filled.Home
    "house" -> Icons.Outlined.Home
    "film.fill" -> Icons.Filled.Movie
    "film" -> Icons.Outlined.Movie
    "tv.fill" -> Icons.Filled.Tv
    "tv" -> Icons.Outlined.Tv
    "sparkles.tv.fill" -> Icons.Filled.AutoAwesome
    "sparkles.tv" -> Icons.Outlined.AutoAwesome
    else -> Icons.Filled.Search
}

/**
 * The backend gate: a connecting indicator while the checks run; for a failure its message, the
 * diagnostics and Retry. An expired session offers to sign in again or to go on signed out,
 * maintenance shows its notice, and a required update links to the download.
 */
@Composable
private fun BackendGateScreen(model: CyriNixAppViewModel, state: BackendConnectionState) {
    // Retry progress and the maintenance notice come from the view model. Host, status and error
    // details come from the diagnostics object.
    val diagnostics by model.diagnostics.collectAsState()
    val isRetrying by model.isRetryingConnection.collectAsState()
    val maintenanceNotice by model.maintenanceNotice.collectAsState()
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).statusBarsPadding().padding(28.dp).testTag("backend_gate"),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("CyriNix", color = CyriNixColors.Red, fontSize = 34.sp, fontWeight = FontWeight.Black)
        // Non-terminal states show a spinner and a status line, then return@Column ends the
        // column. Diagnostics and Retry therefore appear only for terminal errors.
        if (!state.isTerminalError) {
            CircularProgressIndicator(color = Color.White, modifier = Modifier.size(32.dp))
            Text(
                text = when (state) {
                    // Only these two loading states have their own wording. Any other non-terminal
                    // state reads "Connecting to CyriNix…".
                    BackendConnectionState.LOADING_CONFIGURATION -> "Loading configuration…"
                    BackendConnectionState.CHECKING_SERVER_AVAILABILITY -> "Checking server availability…"
                    else -> "Connecting to CyriNix…"
                },
                color = CyriNixColors.TextSecondary,
                fontSize = 14.sp,
            )
            return@Column
        }
        // Any terminal state not listed here falls through to the Info icon with "Incompatible
        // Server Response".
        val (icon, title) = when (state) {
            BackendConnectionState.CONNECTION_TIMED_OUT -> Icons.Default.CloudOff to "Connection Timed Out"
            BackendConnectionState.SERVER_UNAVAILABLE -> Icons.Default.CloudOff to "Server Unavailable"
            BackendConnectionState.AUTHENTICATION_EXPIRED -> Icons.Default.Lock to "Session Expired"
            BackendConnectionState.MAINTENANCE_MODE -> Icons.Default.Build to "Under Maintenance"
            BackendConnectionState.UPDATE_REQUIRED -> Icons.Default.SystemUpdate to "Update Required"
            else -> Icons.Default.Info to "Incompatible Server Response"
        }
        Icon(icon, contentDescription = null, tint = CyriNixColors.TextMuted, modifier = Modifier.size(44.dp))
        Text(title, color = CyriNixColors.TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("backend_gate_title"))
        // Maintenance prefers the view model's live notice, then the diagnostics' maintenance
        // message, then the error message. For example, with no notice and a maintenance message
        // of "Back soon", "Back soon" is shown. Other states use only errorMessage. A null result
        // shows no text.
        val message = when (state) {
            BackendConnectionState.MAINTENANCE_MODE -> maintenanceNotice ?: diagnostics.maintenanceMessage ?: diagnostics.errorMessage
            else -> diagnostics.errorMessage
        }
        if (message != null) {
            Text(message, color = CyriNixColors.TextSecondary, fontSize = 14.sp, textAlign = TextAlign.Center)
        }
        // Adds the extra action for the state. An expired session gets the sign-in form. A
        // required update gets a download button, but only when a URL is known. Every other state
        // gets nothing extra.
        when (state) {
            BackendConnectionState.AUTHENTICATION_EXPIRED -> ExpiredSessionForm(model)
            BackendConnectionState.UPDATE_REQUIRED -> diagnostics.updateDownloadUrl?.let { url ->
                val uriHandler = LocalUriHandler.current
                Button(onClick = { uriHandler.openUri(url) }, colors = ButtonDefaults.buttonColors(containerColor = CyriNixColors.Red, contentColor = Color.White)) {
                    Text("Download Update", fontWeight = FontWeight.SemiBold)
                }
            }
            else -> Unit
        }
        // For every terminal state, diagnostics and Retry come after the state-specific action.
        GateDiagnostics(diagnostics)
        // While a retry runs, the button is disabled and shows a small spinner in place of its
        // label, so taps during a retry do nothing.
        Button(
            onClick = { model.retryBackendConnection() },
            enabled = !isRetrying,
            colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black),
            modifier = Modifier.testTag("backend_gate_retry"),
        ) {
            if (isRetrying) CircularProgressIndicator(color = Color.Black, strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
            else Text("Retry", fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Shows a fixed set of label and value rows in a card. A missing HTTP status reads "No response",
 * a missing error code reads "—", and the attempt count is printed as a number.
 */
@Composable
private fun GateDiagnostics(diagnostics: BackendDiagnostics) {
    Column(
        modifier = Modifier.fillMaxWidth().solidSurfaceCard(12.dp).padding(14.dp).testTag("backend_gate_diagnostics"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        listOf(
            "Host" to diagnostics.configuredHost,
            "Status" to (diagnostics.httpStatusCode?.toString() ?: "No response"),
            "Error code" to (diagnostics.errorCode ?: "—"),
            "Attempt" to diagnostics.attemptCount.toString(),
            "App version" to diagnostics.currentVersion,
        ).forEach { (label, value) ->
            Row {
                // The label takes the spare width, which pushes each value to the card's right
                // edge.
                Text(label, color = CyriNixColors.TextMuted, fontSize = 12.sp, modifier = Modifier.weight(1f))
                Text(value, color = CyriNixColors.TextPrimary, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Collects new credentials when the session has expired. The error and busy state come from the
 * view model's cloud-sync flows, so a failed sign-in shows its message above the button.
 */
@Composable
private fun ExpiredSessionForm(model: CyriNixAppViewModel) {
    // rememberSaveable keeps the typed email and password when the activity is recreated, for
    // example on rotation.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    val error by model.cloudSyncError.collectAsState()
    val isBusy by model.isCloudSyncBusy.collectAsState()
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SettingsInputField(email, { email = it }, "Email address", KeyboardType.Email)
        SettingsInputField(password, { password = it }, "Password", isPassword = true)
        error?.let { Text(it, color = CyriNixColors.Ruby, fontSize = 12.sp) }
        // Disabled while a cloud-sync operation is busy, so a second sign-in cannot start during
        // one already in progress.
        Button(
            onClick = { model.signInFromExpiredGate(email, password) },
            enabled = !isBusy,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = CyriNixColors.Red, contentColor = Color.White),
        ) { Text("Sign In Again", fontWeight = FontWeight.SemiBold) }
        // Offers a way past the gate without credentials. The view model clears the expired
        // session and then retries the connection.
        TextButton(onClick = { model.clearExpiredSessionAndReconnect() }, modifier = Modifier.fillMaxWidth()) {
            Text("Continue Signed Out", color = CyriNixColors.TextSecondary)
        }
    }
}

/**
 * Home tab: the hero and grid skeletons while the feed loads, the error with Retry when there is
 * no feed, else the feed list. Reads the home error, the announcements and the continue-watching
 * entries itself; the other inputs come from the wrappers.
 */
@Composable
internal fun HomeScreen(
    model: CyriNixAppViewModel,
    bundle: HomeCatalogBundle?,
    isCatalogLoading: Boolean,
    query: String,
    filter: HomeFeedFilter,
    heroLogos: Map<Int, String?>,
    heroTrailers: Map<Int, String?>,
    autoplayTrailers: Boolean,
    isHeroMuted: Boolean,
    isOverlayOpen: Boolean,
    heroItems: List<MediaItem>,
    gridItems: List<MediaItem>,
    watchlist: List<MediaItem>,
    onPlay: (MediaItem) -> Unit,
    onToggleWatchlist: (MediaItem) -> Unit,
    itemContent: (MediaItem, Int, () -> Unit) -> Unit,
    onOpenDetails: (MediaItem) -> Unit,
    onRetry: (HomeFeedFilter) -> Unit,
    onSortChange: (CatalogSortOption) -> Unit,
    onFilterChange: (HomeFeedFilter) -> Unit,
    onSearch: (String) -> Unit,
    onClear: (String) -> Unit,
    onRefresh: (HomeFeedFilter) -> Unit,
    onDismissError: () -> Unit,
    selectedTab: Int,
    columns: Int,
    spacing: Int,
    pageSize: Int,
) {
    // Delegated locals like homeError cannot be smart-cast, which is why the error view below
    // still needs the ?: "" fallback.
    val homeError by model.homeError.collectAsState()
    val announcements by model.platformAnnouncements.collectAsState()
    val continueWatching by model.repository.continueWatching.collectAsState()
    // The row leaves out adult titles.
    val continueEntries = remember(continueWatching) { model.repository.mainstreamContinueWatching }
    when {
        // Branch order matters. The error view needs no bundle, an error and no load in progress.
        // For example, with no bundle and the error "Timeout", the skeleton shows while loading is
        // true and the error view shows once it is false. Once a bundle exists, the feed shows
        // even if homeError is still set.
        bundle == null && homeError != null && !isCatalogLoading -> Box(
            modifier = Modifier.fillMaxSize().statusBarsPadding().padding(top = 96.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Retry passes the current filter back, so the reload is for the filter the user was
            // viewing.
            CyriNixEmptyStateView(Icons.Default.Info, "Unable to Load Home", homeError ?: "", "Try Again") { onRetry(filter) }
        }
        // The skeleton cannot be scrolled, so the placeholder stays still until the real feed
        // replaces it.
        bundle == null -> LazyColumn(modifier = Modifier.fillMaxSize(), userScrollEnabled = false, verticalArrangement = Arrangement.spacedBy(20.dp)) {
            // The hero and grid skeletons are shared content lambdas, and the search screen reuses
            // the grid one.
            item(content = ComposableSingletonsCyriNixApp.homeHeroSkeleton)
            item(content = ComposableSingletonsCyriNixApp.gridSkeleton)
        }
        else -> LazyColumn(
            modifier = Modifier.fillMaxSize().testTag("home_feed"),
            contentPadding = PaddingValues(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            content = HomeFeedContent(
                model, announcements, heroItems, gridItems, continueEntries, filter, bundle, heroLogos, heroTrailers, isHeroMuted,
                autoplayTrailers, isOverlayOpen, watchlist, itemContent, onPlay, onToggleWatchlist, onOpenDetails, onRetry,
                onSortChange, onFilterChange, onSearch, onClear,
            ),
        )
    }
}

/**
 * The home feed's items: hero, category filters, announcements, Continue Watching (All only) and
 * the rows that the filter selects.
 */
internal fun homeFeedItems(
    model: CyriNixAppViewModel,
    announcements: List<PlatformAnnouncementItem>,
    heroItems: List<MediaItem>,
    gridItems: List<MediaItem>,
    continueItems: List<ContinueWatchingEntry>,
    filter: HomeFeedFilter,
    bundle: HomeCatalogBundle,
    heroLogos: Map<Int, String?>,
    heroTrailers: Map<Int, String?>,
    isHeroMuted: Boolean,
    autoplayTrailers: Boolean,
    isOverlayOpen: Boolean,
    watchlist: List<MediaItem>,
    itemContent: (MediaItem, Int, () -> Unit) -> Unit,
    onPlay: (MediaItem) -> Unit,
    onToggleWatchlist: (MediaItem) -> Unit,
    onOpenDetails: (MediaItem) -> Unit,
    onRetry: (HomeFeedFilter) -> Unit,
    onSortChange: (CatalogSortOption) -> Unit,
    onFilterChange: (HomeFeedFilter) -> Unit,
    onSearch: (String) -> Unit,
    onClear: (String) -> Unit,
    listScope: LazyListScope,
) = with(listScope) {
    // The carousels receive tab selection as a plain function, so they can switch tabs without
    // holding the view model.
    val onSelectTab: (CyriNixTab) -> Unit = model::selectTab
    // Every item has a stable key. When the filter adds or removes rows, LazyColumn can then keep
    // each remaining row's state and scroll position instead of matching rows by position.
    item(key = "hero") {
        // The adapter drops the play callback's two extra arguments and forwards only the item.
        HomeHeroCarouselItem(heroItems, heroLogos, heroTrailers, isHeroMuted, autoplayTrailers, isOverlayOpen, watchlist, { item, _, _ -> onPlay(item) }, onToggleWatchlist, onOpenDetails)(this)
    }
    item(key = "filters") { FilterRowItem(filter, onFilterChange)(this) }
    // The announcements row exists only while at least one announcement remains. Dismissing one
    // passes just its id to the view model.
    if (announcements.isNotEmpty()) {
        item(key = "announcements") { AnnouncementsItem(announcements, model::openAnnouncementDetails, { model.dismissAnnouncement(it.id) })(this) }
    }
    // Continue Watching appears only under the ALL filter and only when at least one entry
    // remains.
    if (filter == HomeFeedFilter.ALL && continueItems.isNotEmpty()) {
        item(key = "continue") {
            // Resuming, removing by id, opening details and launching the player are all routed
            // straight to the view model.
            with(ContinueWatchingRowItem(continueItems, model::resumeContinueWatching, { model.removeContinueWatching(it.id) }, onOpenDetails, model::launchCinemaPlayer)) {
                Content()
            }
        }
    }
    // Rows shown per filter: ALL shows all eight rows. MOVIES shows movies, acclaimed and action.
    // TV shows series and drama. CRITICS shows acclaimed and topAnime. ANIME shows anime and
    // topAnime. Any other filter value gets only the hero, the filters and the announcements.
    val all = filter == HomeFeedFilter.ALL
    if (all) item(key = "new") { NewReleasesCarouselItem(bundle, watchlist, onOpenDetails, onToggleWatchlist)(this) }
    if (all || filter == HomeFeedFilter.MOVIES) item(key = "movies") { PopularMoviesCarousel(bundle, watchlist, onSelectTab, onOpenDetails, onToggleWatchlist)(this) }
    if (all || filter == HomeFeedFilter.TV) item(key = "series") { TrendingTvCarousel(bundle, watchlist, onSelectTab, onOpenDetails, onToggleWatchlist)(this) }
    if (all || filter == HomeFeedFilter.TV) item(key = "drama") { BingeWorthyTvCarousel(bundle, watchlist, onSelectTab, onOpenDetails, onToggleWatchlist)(this) }
    if (all || filter == HomeFeedFilter.MOVIES || filter == HomeFeedFilter.CRITICS) item(key = "acclaimed") { AwardWinnersCarousel(bundle, watchlist, onSelectTab, onOpenDetails, onToggleWatchlist)(this) }
    if (all || filter == HomeFeedFilter.MOVIES) item(key = "action") { ActionBlockbustersCarousel(bundle, watchlist, onSelectTab, onOpenDetails, onToggleWatchlist)(this) }
    if (all || filter == HomeFeedFilter.ANIME) item(key = "anime") { AnimeSimulcastsCarousel(bundle, watchlist, onSelectTab, onOpenDetails, onToggleWatchlist)(this) }
    if (all || filter == HomeFeedFilter.ANIME || filter == HomeFeedFilter.CRITICS) item(key = "topAnime") { TopRatedAnimeCarousel(bundle, watchlist, onSelectTab, onOpenDetails, onToggleWatchlist)(this) }
}

/**
 * Search tab: the field; with no query the recent searches, quick searches and trending titles;
 * else the skeleton while searching, the error with Retry, the empty state or the results grid.
 */
@Composable
private fun SearchScreen(model: CyriNixAppViewModel, homeFeed: HomeCatalogBundle?, watchlist: List<MediaItem>, columns: Int) {
    // Query, error and history stay as State objects rather than delegated values. That lets them
    // be passed into the item builders, which read .value themselves.
    val searchQuery = model.searchQuery.collectAsState()
    val searchResults by model.searchResults.collectAsState()
    val isSearching by model.isSearching.collectAsState()
    val searchError = model.searchError.collectAsState()
    val searchHistory = model.repository.searchHistory.collectAsState()
    // Keyed on the model, the input item is built once and holds the query State, so later typing
    // reaches it without rebuilding it.
    val input = remember(model) { SearchInputItem(model, searchQuery) }
    LazyColumn(
        modifier = Modifier.fillMaxSize().statusBarsPadding().testTag("search_screen"),
        contentPadding = PaddingValues(top = 56.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        item(key = "input") { with(input) { Content() } }
        // Each branch below must assign posters exactly once, and Kotlin checks that before the
        // rows are built.
        val posters: List<MediaItem>
        // A blank query is checked first, so suggestions show even if a search flag or error is
        // still set. After that come searching, then error, then no results, then the results. For
        // example, the query "dune" with no search in progress, no error and 5 results shows the
        // grid.
        when {
            searchQuery.value.isBlank() -> {
                // The history row appears only when there is at least one saved search.
                if (searchHistory.value.isNotEmpty()) item(key = "history", content = SearchCatalogHistoryItem(searchHistory, model).content)
                item(key = "quick") { QuickSearchesItem(QuickSearchChips, model)(this) }
                posters = homeFeed?.topTenToday.orEmpty()
                // The trending header appears only when the home feed has top-ten titles. Those
                // titles become the poster grid below it.
                if (posters.isNotEmpty()) item(key = "trending", content = ComposableSingletonsCyriNixApp.trendingSearchesHeader)
            }
            isSearching -> {
                item(key = "skeleton", content = ComposableSingletonsCyriNixApp.gridSkeleton)
                posters = emptyList()
            }
            searchError.value != null -> {
                item(key = "error") { SearchErrorItem(model, searchQuery, searchError)(this) }
                posters = emptyList()
            }
            searchResults.isEmpty() -> {
                item(key = "empty") { SearchEmptyResultsItem(model, searchQuery)(this) }
                posters = emptyList()
            }
            else -> posters = searchResults
        }
        // chunked splits the posters into rows of the column count. For example, 10 posters in 3
        // columns give rows of 3, 3, 3 and 1, which is 4 rows.
        val rows = posters.chunked(columns)
        val row = SearchPosterRow(rows, columns, watchlist, model)
        // Rows are addressed by index only, with no keys. A new result list therefore reuses row
        // slots by position.
        items(count = rows.size) { index -> row(this, index) }
    }
}
