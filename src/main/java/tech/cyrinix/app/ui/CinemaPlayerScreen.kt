/*
 * The cinema player, drawn over the whole app while the view model holds a playback request. An
 * engine per screen resolves the server and stream URL for the request; the surface shows it and
 * fails over to the next server on a load error. Below it sit the server, audio, trailer, season
 * and episode controls. Leaving the screen records the progress and ends the playback notification.
 */
package tech.cyrinix.app.ui

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import tech.cyrinix.app.core.database.CyriNixRepository
import tech.cyrinix.app.core.designsystem.CyriNixColors
import tech.cyrinix.app.core.designsystem.pressableScale
import tech.cyrinix.app.core.designsystem.solidSurfaceCard
import tech.cyrinix.app.core.models.AudioMode
import tech.cyrinix.app.core.models.MediaContent
import tech.cyrinix.app.core.models.MediaContentType
import tech.cyrinix.app.core.models.PlaybackLaunchRequest
import tech.cyrinix.app.core.models.StreamServer
import tech.cyrinix.app.core.playback.CinemaPlayerEngine
import tech.cyrinix.app.core.playback.CinemaPlayerSessionState
import tech.cyrinix.app.core.playback.HeroInlineTrailerSurface
import tech.cyrinix.app.core.playback.NativeCinemaViewport
import tech.cyrinix.app.core.providers.StreamProviderEngine
import tech.cyrinix.app.playback.NativePlaybackError
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

/** A server the player can switch to: one of the provider engine's servers for the content type. */
typealias LiveServer = StreamServer

/** A subtitle track the overlay can offer. */
data class CinemaSubtitleTrack(val label: String)

/**
 * Keeps every player UI flag as remembered state local to this screen and drives the video area
 * from the engine's session flow. It hands the state holders themselves to the item builders so
 * their lambdas read current values.
 */
@Composable
fun CinemaPlayerScreen(viewModel: CyriNixAppViewModel, request: PlaybackLaunchRequest) {
    val repository = viewModel.repository
    val media = request.media
    /**
     * Movies get no season or episode in the notification or header, and no season or episode
     * lists below the video.
     */
    val isMovie = media.resolvedContentType == MediaContentType.MOVIE
    // The preferred server is read once: a server picked in the player is the session's choice.
    val engine = remember { CinemaPlayerEngine(repository.preferredServerName.value) }
    /**
     * The holder goes to the item builders, which read it as their items compose; session is this
     * composition's snapshot, used here for keys and conditions.
     */
    val sessionState = engine.state.collectAsState()
    val session = sessionState.value
    val animeIds by viewModel.resolvedAnimeIds.collectAsState()
    val episodes by viewModel.seasonEpisodes.collectAsState()
    val detailBundle by viewModel.selectedDetailBundle.collectAsState()
    /**
     * Trailer keys are looked up by media id; with none, the trailer toggle is hidden and the
     * trailer surface never shows.
     */
    val trailerKey = viewModel.heroTrailers.collectAsState().value[media.id]
    /**
     * Recomputed on each recomposition from the content type; the header count and the server
     * sheet use this same list.
     */
    val servers: List<LiveServer> = StreamProviderEngine.servers(media.resolvedContentType)
    /**
     * A session counts only when it belongs to this media and has a stream URL, so state left from
     * another title or a stream still resolving shows no viewport.
     */
    val hasSession = session.media.id == media.id && session.resolvedStreamUrl.isNotBlank()

    val isControlsVisible = remember { mutableStateOf(true) }
    val showServerSelectorSheet = remember { mutableStateOf(false) }
    val showSubtitleSelectorSheet = remember { mutableStateOf(false) }
    val showQualityMenu = remember { mutableStateOf(false) }
    val showSpeedMenu = remember { mutableStateOf(false) }
    val showSeasonMenu = remember { mutableStateOf(false) }
    val selectedSubtitleIndex = remember { mutableStateOf<Int?>(null) }
    /**
     * Starts at 0 for each new screen and is shared with the list items through the holder.
     */
    val selectedServerIndex = remember { mutableIntStateOf(0) }
    val playbackError = remember { mutableStateOf<NativePlaybackError?>(null) }
    val isInPictureInPictureMode = remember { mutableStateOf(false) }
    val isPlayingTrailer = remember { mutableStateOf(false) }
    val isTrailerFrameReady = remember { mutableStateOf(false) }
    val isTrailerPaused = remember { mutableStateOf(false) }
    /**
     * Bumping this changes the viewport key and the trailer's reload token, which rebuilds the
     * surface even for the same URL.
     */
    val reloadNonce = remember { mutableIntStateOf(0) }
    val isEnhanced = remember { mutableStateOf(false) }
    val isAutoNight = remember { mutableStateOf(false) }
    /**
     * Seeded from the request once; the season dropdown changes them later, and a new request on
     * the same screen does not reset them.
     */
    val currentSeason = remember { mutableIntStateOf(request.season) }
    val currentEpisode = remember { mutableIntStateOf(request.episode) }

    // Starts the session at the request's point (again once the anime ids resolve; the server is
    // kept then) and posts the playback notification for the server it chose.
    LaunchedEffect(request, animeIds) {
        // Ids on the media win and the resolved anime ids are the fallback, which is why this
        // effect is also keyed on them.
        engine.initializeSession(
            media, request.season, request.episode, request.audioMode,
            media.anilistId ?: animeIds.first, media.malId ?: animeIds.second, request.resumeSeconds,
        )
        // Read after initializeSession returns, so the notification names the server and episode
        // the session holds then. durationMinutes truncates: 5,459 seconds give 90.98, posted as
        // 90.
        val started = engine.state.value
        viewModel.systemIntegrations.startPlaybackActivity(
            item = media,
            serverName = started.activeServer.name,
            season = if (isMovie) null else started.season,
            episode = if (isMovie) null else started.episode,
            durationMinutes = (started.durationSeconds / 60.0).toInt(),
        )
    }

    // Embedded players report no position, so the time the stream shows counts as watched; each
    // minute is saved, which also updates the playback notification.
    LaunchedEffect(session.isLoading, isPlayingTrailer.value) {
        // A change to either key cancels the running loop, and while loading or in a trailer the
        // new run ends at once, so time counts only while the stream shows.
        if (session.isLoading || isPlayingTrailer.value) return@LaunchedEffect
        while (true) {
            // Each tick reads engine.state afresh rather than the captured session, then sets
            // elapsed one second further.
            delay(1_000)
            val current = engine.state.value
            engine.updateProgress(current.elapsedSeconds + 1.0, current.durationSeconds)
            // The check uses the value before the tick, so saves fall at 60, 120, 180 seconds:
            // 59.0 gives 59 % 60 == 59 and records 60.0, and a resume point of 59.5 also passes
            // and records 60.5.
            if (current.elapsedSeconds.toInt() % 60 == 59) {
                viewModel.recordPlaybackProgress(media, current.season, current.episode, current.activeServer.name, current.elapsedSeconds + 1.0, current.durationSeconds)
            }
        }
    }

    /**
     * Kept current through rememberUpdatedState so the handler created once at first composition
     * calls the latest viewModel and media. Duration arrives as whole seconds and is widened back
     * to Double.
     */
    val latestOnProgress = rememberUpdatedState<(Int, Int, String, Double, Long) -> Unit> { season, episode, serverName, elapsed, duration ->
        viewModel.recordPlaybackProgress(media, season, episode, serverName, elapsed, duration.toDouble())
        // Recording re-posts the notification; the player is gone, so it ends here.
        viewModel.systemIntegrations.endPlaybackActivity()
    }
    /**
     * These holders are rewritten on each recomposition, so on dispose the handler sees the last
     * session values, not those from when the effect started.
     */
    val latestHasServers = rememberUpdatedState(hasSession)
    val latestSeason = rememberUpdatedState(session.season)
    val latestEpisode = rememberUpdatedState(session.episode)
    val latestServerName = rememberUpdatedState(session.activeServer.name)
    val latestElapsed = rememberUpdatedState(session.elapsedSeconds)
    /**
     * toLong drops the fraction: 1,439.7 seconds are reported as 1,439.
     */
    val latestDuration = rememberUpdatedState(session.durationSeconds.toLong())
    /**
     * Keyed on Unit: created once, and its dispose runs only when the screen leaves composition.
     */
    DisposableEffect(Unit) {
        ProgressReportOnDispose(latestHasServers, latestOnProgress, latestSeason, latestEpisode, latestServerName, latestElapsed, latestDuration)
    }

    /**
     * Held in updated states so the logger reads the current server count and loading flag.
     */
    val availableServerCount = rememberUpdatedState(servers.size)
    val isPreparing = rememberUpdatedState(session.isLoading)
    val playerEffects = CinemaPlayerEffects(isInPictureInPictureMode, showSubtitleSelectorSheet, isControlsVisible, showServerSelectorSheet, playbackError, availableServerCount, isPreparing)
    /**
     * The log reruns only on these four keys; a change to the picture-in-picture flag or the
     * subtitle sheet alone shows up only with the next key change.
     */
    DisposableEffect(isControlsVisible.value, showServerSelectorSheet.value, playbackError.value, session.isLoading) {
        playerEffects(this)
    }

    Column(Modifier.fillMaxSize().background(CyriNixColors.Obsidian).statusBarsPadding().testTag("cinema_player_screen")) {
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black)) {
            // The trailer replaces the stream only when a trailer key exists; a set trailer flag
            // without a key still shows the stream.
            if (isPlayingTrailer.value && trailerKey != null) {
                HeroInlineTrailerSurface(
                    youtubeKey = trailerKey,
                    muted = false,
                    paused = isTrailerPaused.value,
                    zoomed = false,
                    reloadToken = reloadNonce.intValue,
                    onPlaying = { isTrailerFrameReady.value = true },
                    modifier = Modifier.fillMaxSize(),
                )
            } else if (hasSession) {
                // The key joins URL and reload nonce, so a new URL from failover or a nonce bump
                // rebuilds the viewport. onError stores the message for the notice and asks the
                // engine to move to another server; onReady clears the notice.
                NativeCinemaViewport(
                    key = "${session.resolvedStreamUrl}|${reloadNonce.intValue}",
                    streamUrl = session.resolvedStreamUrl,
                    playbackMode = session.playbackMode,
                    onReady = {
                        playbackError.value = null
                        engine.markStreamReady()
                    },
                    onError = { message ->
                        playbackError.value = NativePlaybackError(message)
                        engine.onStreamErrorAndFailover(null)
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // In trailer mode the spinner stays until the trailer reports playing; otherwise it
            // follows the session's loading flag.
            if (if (isPlayingTrailer.value) !isTrailerFrameReady.value else session.isLoading) {
                CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
            }
            Row(
                modifier = Modifier.fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.7f), Color.Transparent)))
                    .padding(start = 16.dp, top = 8.dp, end = 4.dp, bottom = 16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The weight leaves the close button its own width beside a long title.
                Box(Modifier.weight(1f)) {
                    // The header follows the session: its episode and audio change inside the player.
                    CinemaPlayerOverlayContent(
                        request.copy(season = session.season, episode = session.episode, audioMode = session.audioMode), servers, emptyList(), null, selectedSubtitleIndex.value, null, null, repository,
                        {}, { _, _, _, _, _ -> }, {},
                    ).invoke()
                }
                // The close button only calls the view model; it resets none of this screen's
                // state itself.
                IconButton(onClick = viewModel::closeCinemaPlayer, modifier = Modifier.testTag("close_player_button")) {
                    Icon(Icons.Default.Close, contentDescription = "Close player", tint = Color.White)
                }
            }
        }

        // The controls take all the height left under the 16:9 video and scroll on their own.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Adds the server row and the notice item; the provider label is the active server's
            // badge.
            CinemaPlayerListItems(
                session.activeServer.badge, request, isControlsVisible, sessionState, engine, repository,
                showServerSelectorSheet, showSubtitleSelectorSheet, showQualityMenu, showSpeedMenu,
                selectedSubtitleIndex, selectedServerIndex, playbackError,
            ).invoke(this)
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // One pill per AudioMode entry, filled white for the session's current mode.
                    AudioMode.entries.forEach { mode ->
                        val onClick = remember(mode) { AudioModeItem(mode, repository, engine, isEnhanced, isAutoNight) }
                        val isActive = session.audioMode == mode
                        Text(
                            text = mode.rawValue.uppercase(),
                            color = if (isActive) Color.Black else Color.White,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier
                                .pressableScale(onClick = onClick)
                                .clip(RoundedCornerShape(12.dp))
                                .background(if (isActive) Color.White else CyriNixColors.Surface)
                                .padding(horizontal = 12.dp, vertical = 10.dp)
                                .testTag("player_audio_${mode.rawValue}"),
                        )
                    }
                    if (trailerKey != null) {
                        TrailerToggleButtonItem(engine, isPlayingTrailer, isTrailerFrameReady, isTrailerPaused, reloadNonce)
                    }
                }
            }
            // Seasons come from the detail bundle; a missing bundle or details gives an empty list
            // and hides the season button.
            val seasons = detailBundle?.details?.validSeasons.orEmpty()
            if (!isMovie && seasons.isNotEmpty()) {
                item {
                    Box {
                        Text(
                            text = "Season ${currentSeason.intValue} ▾",
                            color = Color.White,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier
                                .pressableScale(onClick = { showSeasonMenu.value = true })
                                .solidSurfaceCard(12.dp)
                                .padding(horizontal = 12.dp, vertical = 10.dp)
                                .testTag("player_season_button"),
                        )
                        DropdownMenu(expanded = showSeasonMenu.value, onDismissRequest = { showSeasonMenu.value = false }) {
                            // Picking a season asks the view model for that season by media id;
                            // the dropdown also gets the engine, the shared season and episode
                            // holders and the trailer flag.
                            SeasonDropdownContent(
                                seasons, currentSeason, currentEpisode,
                                { seasonNumber -> viewModel.selectSeasonForPlayer(media.id, seasonNumber) },
                                engine, showSeasonMenu, isPlayingTrailer,
                            )
                        }
                    }
                }
            }
            if (!isMovie) {
                // The rows come from the view model's seasonEpisodes flow, so they change whenever
                // it publishes another season.
                CinemaPlayerEpisodeItems(episodes, engine, repository, isControlsVisible, sessionState).invoke(this)
            }
        }
    }

    /**
     * The sheet sits outside the column so it overlays the whole screen; dismissing it clears the
     * flag that opens it.
     */
    if (showServerSelectorSheet.value) {
        ModalBottomSheet(
            onDismissRequest = { showServerSelectorSheet.value = false },
            containerColor = CyriNixColors.SurfaceElevated,
        ) {
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // One item per server in the provider engine's list for this content type.
                items(servers.size) { index ->
                    ServerItemContent(servers, index, engine, repository, isPlayingTrailer, sessionState)
                }
            }
        }
    }
}

/**
 * Title, episode and audio line over the top of the stream, with the subtitle notice when there is
 * one.
 */
@Composable
internal fun cinemaPlayerOverlay(
    request: PlaybackLaunchRequest,
    servers: List<LiveServer>,
    subtitleTracks: List<CinemaSubtitleTrack>,
    qualityIdx: Int?,
    subtitleIdx: Int?,
    subtitleLabel: String?,
    subtitleNotice: String?,
    repository: CyriNixRepository,
    onQualitySelected: (Int?) -> Unit,
    onSubtitleSelected: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    onSpeedSelected: () -> Unit,
) {
    // Decides whether the season and episode part appears in the second line.
    val isMovie = request.media.resolvedContentType == MediaContentType.MOVIE
    Column {
        Text(
            text = request.media.displayTitle,
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.testTag("player_title"),
        )
        // listOfNotNull drops missing parts. A series at season 2, episode 5, with four servers
        // and no subtitle label, reads S2 · E5 · <audio label> · 4 servers. A movie's line starts
        // at the audio label.
        Text(
            text = listOfNotNull(
                if (isMovie) null else "S${request.season} · E${request.episode}",
                request.audioMode.label,
                "${servers.size} servers",
                subtitleLabel,
            ).joinToString(" · "),
            color = CyriNixColors.TextSecondary,
            fontSize = 11.sp,
        )
        // The gold line is drawn only when a notice is given; CinemaPlayerScreen passes null.
        subtitleNotice?.let { Text(it, color = CyriNixColors.Gold, fontSize = 11.sp) }
    }
}

/** The server selector and the failover notice. */
internal fun cinemaPlayerListItems(
    providerLabel: String?,
    request: PlaybackLaunchRequest,
    isControlsVisible: MutableState<Boolean>,
    sessionState: State<CinemaPlayerSessionState>,
    engine: CinemaPlayerEngine,
    repository: CyriNixRepository,
    showServerSelectorSheet: MutableState<Boolean>,
    showSubtitleSelectorSheet: MutableState<Boolean>,
    showQualityMenu: MutableState<Boolean>,
    showSpeedMenu: MutableState<Boolean>,
    selectedSubtitleIndex: MutableState<Int?>,
    selectedServerIndex: MutableIntState,
    playbackError: MutableState<NativePlaybackError?>,
    scope: LazyListScope,
) {
    // Both items are added every time; the notice item stays empty when there is nothing to show
    // but still takes part in the list's spacing.
    scope.item {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            ServerSelectorItem(showServerSelectorSheet, sessionState)
            providerLabel?.let { Text(it, color = CyriNixColors.TextMuted, fontSize = 11.sp) }
        }
    }
    scope.item {
        // The engine's own error message takes precedence over the last viewport error.
        val notice = sessionState.value.errorMessage ?: playbackError.value?.message
        if (notice != null) {
            Text(notice, color = CyriNixColors.Gold, fontSize = 12.sp, modifier = Modifier.testTag("player_error_notice"))
        }
    }
}

/** One row per episode of the playing season; a tap plays that episode. */
internal fun buildPlayerItems(
    entries: List<MediaContent>,
    engine: CinemaPlayerEngine,
    repository: CyriNixRepository,
    isControlsVisible: MutableState<Boolean>,
    sessionState: State<CinemaPlayerSessionState>,
    scope: LazyListScope,
) {
    // The session is read inside each item, so the highlight moves when the engine changes episode
    // without the list being rebuilt.
    scope.items(entries.size) { index ->
        val entry = entries[index]
        // An entry is current only when both season and episode match the session.
        val isCurrent = sessionState.value.season == entry.seasonNumber && sessionState.value.episode == entry.episodeNumber
        // A tap hands the entry's season and episode to the engine, which switches the stream.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .pressableScale(onClick = { engine.changeEpisode(entry.seasonNumber, entry.episodeNumber) })
                .solidSurfaceCard(12.dp)
                .padding(12.dp)
                .testTag("player_episode_${entry.episodeNumber}"),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("${entry.episodeNumber}", color = if (isCurrent) CyriNixColors.Red else Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // A blank name falls back to the number: episode 3 with no name shows Episode 3.
            Text(
                text = entry.name.ifBlank { "Episode ${entry.episodeNumber}" },
                color = if (isCurrent) Color.White else CyriNixColors.TextSecondary,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Logs the player's screen state each time one of its keys changes. */
internal fun bindPlayerEffects(
    isInPictureInPictureMode: State<Boolean>,
    showSubtitleSelectorSheet: State<Boolean>,
    isControlsVisible: State<Boolean>,
    showServerSelectorSheet: State<Boolean>,
    playbackError: State<NativePlaybackError?>,
    availableServerCount: State<Int>,
    isPreparing: State<Boolean>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Reads every holder at the moment the effect runs, so each log line is a snapshot of that
    // moment.
    Log.d(
        "CinemaPlayer",
        "pip=${isInPictureInPictureMode.value} controls=${isControlsVisible.value} " +
            "serverSheet=${showServerSelectorSheet.value} subtitleSheet=${showSubtitleSelectorSheet.value} " +
            "servers=${availableServerCount.value} preparing=${isPreparing.value} error=${playbackError.value?.message}",
    )
    // Nothing was acquired, so disposing has nothing to release.
    return scope.onDispose { }
}

/** A tap on a server pill: leaves the trailer, plays the server and keeps it as the preferred one. */
internal class ServerClickAction(
    private val engine: CinemaPlayerEngine,
    private val server: StreamServer,
    private val repository: CyriNixRepository,
    private val isPlayingTrailer: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Clears the trailer flag first so the stream viewport, not the trailer, shows the new server.
     */
    override fun invoke() {
        isPlayingTrailer.value = false
        engine.selectServer(server)
        // Stored as the preferred server; a new player screen reads it once when it creates its
        // engine.
        repository.setPreferredServer(server.name)
    }
}

/**
 * Holds no state; the audio pill's action is a plain call through it.
 */
internal object CinemaPlayerAudioActions {
    /** Keeps the mode as the preferred one and reloads the stream in it (a dub server if needed). */
    fun onAudioModeSelected(
        mode: AudioMode,
        repository: CyriNixRepository,
        engine: CinemaPlayerEngine,
        isEnhanced: MutableState<Boolean>,
        isAutoNight: MutableState<Boolean>,
    ) {
        // Saved first, then the session switches audio; nothing here skips a tap on the mode
        // already active.
        repository.setPreferredAudio(mode)
        engine.changeAudioMode(mode)
    }
}
