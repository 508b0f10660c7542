/*
 * Builds a title's detail sheet and the layer that feeds it. MediaDetailLayer reads the view
 * model's detail, season, episode, loading, error, watchlist and logo state, then hands plain
 * values and lambdas to MediaDetailSheet. The header, info line, actions, synopsis, season
 * selector and error parts take only values and callbacks, never the view model, so a tap leaves a
 * part only through the callback it was given. In the layer those callbacks become view-model
 * calls such as launchCinemaPlayer, selectSeason and openMediaDetails.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import tech.cyrinix.app.core.designsystem.CyriNixColors
import tech.cyrinix.app.core.designsystem.CyriNixFilterCapsule
import tech.cyrinix.app.core.designsystem.CyriNixMediaImage
import tech.cyrinix.app.core.designsystem.pressableScale
import tech.cyrinix.app.core.models.MediaDetails
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.core.models.SeasonSummary
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

/**
 * The detail sheet of the selected title, fed from the view model's detail flows; the app shell
 * shows it while `selectedMediaItem` is set.
 */
@Composable
fun MediaDetailLayer(viewModel: CyriNixAppViewModel, item: MediaItem) {
    // collectAsState with no initial value works only on StateFlow, so each value is current on
    // the first frame. A new emission from any of these flows recomposes the sheet with it.
    val bundle by viewModel.selectedDetailBundle.collectAsState()
    val selectedSeason by viewModel.selectedSeasonNumber.collectAsState()
    val episodes by viewModel.seasonEpisodes.collectAsState()
    val isLoading by viewModel.isDetailLoading.collectAsState()
    val errorMessage by viewModel.detailError.collectAsState()
    // The watchlist comes from the repository, not the view model. isSaved below is true when any
    // entry shares item.id, so the match uses the id alone.
    val watchlist by viewModel.repository.watchlist.collectAsState()
    val heroLogos by viewModel.heroLogos.collectAsState()
    // A null season or episode becomes 1. A movie's Play bar sends (null, null) and launches
    // season 1, episode 1, while a series tap on season 3 sends (3, 1). logoUrl is null when
    // heroLogos has no entry for item.id. onRemindMe is remembered on viewModel and item, so one
    // action object lasts across recompositions and is rebuilt only when either changes; the other
    // lambdas are created anew on each recomposition.
    MediaDetailSheet(
        item = item,
        bundle = bundle,
        logoUrl = heroLogos[item.id],
        selectedSeason = selectedSeason,
        episodes = episodes,
        isLoading = isLoading,
        errorMessage = errorMessage,
        isSaved = watchlist.any { it.id == item.id },
        onDismiss = { viewModel.closeMediaDetails() },
        onPlay = { season, episode -> viewModel.launchCinemaPlayer(item, season ?: 1, episode ?: 1) },
        onToggleWatchlist = { viewModel.toggleWatchlist(item) },
        onRemindMe = remember(viewModel, item) { ScheduleWatchReminderAction(viewModel, item) },
        onShare = { viewModel.shareMedia(item) },
        onSelectSeason = { viewModel.selectSeason(it) },
        onSelectRecommendation = { viewModel.openMediaDetails(it) },
        // Without details the whole title is fetched again; otherwise only the season's episodes.
        onRetry = { if (bundle == null) viewModel.openMediaDetails(item) else viewModel.selectSeason(selectedSeason) },
    )
}

/** Backdrop with the logo (or the title), a close button and a round Play button. */
@Composable
fun MediaDetailHeader(
    item: MediaItem,
    onDismiss: () -> Unit,
    onPlay: (Int?, Int?) -> Unit,
    selectedSeason: Int,
    logoUrl: String?,
) {
    // The children of this Box are drawn in order, so the gradient covers the backdrop, and the
    // close button and the bottom row sit above both.
    Box(modifier = Modifier.fillMaxWidth().height(240.dp)) {
        CyriNixMediaImage(url = item.backdropURL, contentDescription = item.displayTitle, modifier = Modifier.fillMaxSize())
        // The gradient runs from transparent at the top to Obsidian at the bottom, darkening the
        // area behind the logo or title.
        Box(
            modifier = Modifier.fillMaxSize().background(
                Brush.verticalGradient(listOf(Color.Transparent, CyriNixColors.Obsidian))
            )
        )
        // padding comes before clip and background, so the 8dp inset stays outside the
        // half-transparent black circle.
        IconButton(
            onClick = onDismiss,
            modifier = Modifier.align(Alignment.TopEnd).padding(8.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.5f)),
        ) {
            Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
        }
        Row(
            modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.weight(1f)) {
                // A null URL and a blank URL both fall back to the title text, which is capped at
                // two lines.
                if (!logoUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = logoUrl,
                        contentDescription = item.displayTitle,
                        modifier = Modifier.height(64.dp),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    Text(item.displayTitle, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                }
            }
            // This button always sends selectedSeason and episode 1, even for a movie, whereas the
            // Play bar in MediaDetailActions sends (null, null) for movies.
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(Color.White)
                    .pressableScale(0.92f) { onPlay(selectedSeason, 1) },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.PlayArrow, contentDescription = "Play ${item.displayTitle}", tint = Color.Black)
            }
        }
    }
}

/** Year, rating, runtime (movies) or season count (series), and genres on one line. */
@Composable
fun MediaDetailInfo(detail: MediaDetails?, item: MediaItem) {
    // Runtime minutes above zero become hours and minutes: 135 gives "2h 15m", 60 gives "1h 0m"
    // and 45 gives "45m". A null or zero runtime gives null.
    val runtime = detail?.runtime?.takeIf { it > 0 }?.let { if (it >= 60) "${it / 60}h ${it % 60}m" else "${it}m" }
    // One season reads "1 Season" and three read "3 Seasons"; a null or zero count gives null.
    val seasons = detail?.numberOfSeasons?.takeIf { it > 0 }?.let { if (it == 1) "1 Season" else "$it Seasons" }
    // listOfNotNull drops the null parts, and runtime is used over seasons when both exist. The
    // rating entry is a built string, so it is never null and always appears, as in "2021 · ★ 7.5
    // · 2h 15m · Drama".
    val parts = listOfNotNull(item.badgeText, item.displayYear, "★ ${item.ratingText}", runtime ?: seasons, item.primaryGenreName, item.secondaryGenreName)
    Text(
        text = parts.joinToString(" · "),
        modifier = Modifier.padding(horizontal = 16.dp),
        color = Color.White.copy(alpha = 0.7f),
        fontSize = 12.5.sp,
        fontWeight = FontWeight.Medium,
    )
}

/** Play (movie, or the selected season's first episode), watchlist, Remind Me and Share. */
@Composable
fun MediaDetailActions(
    onPlay: (Int?, Int?) -> Unit,
    selectedSeason: Int,
    isMovie: Boolean,
    onToggleWatchlist: () -> Unit,
    onRemindMe: () -> Unit,
    onShare: () -> Unit,
    isSaved: Boolean,
    item: MediaItem,
) {
    Column(modifier = Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Movies send (null, null), which MediaDetailLayer turns into season 1, episode 1. Series
        // send the selected season with episode 1, and for season 2 the bar reads "Play S2 E1".
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(46.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
                .pressableScale(0.97f) { if (isMovie) onPlay(null, null) else onPlay(selectedSeason, 1) },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = if (isMovie) "Play" else "Play S$selectedSeason E1",
                color = Color.Black,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // Only the watchlist capsule shows a selected state, and it follows isSaved; Remind Me and
        // Share are always drawn unselected.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CyriNixFilterCapsule(title = if (isSaved) "In Watchlist" else "Add to Watchlist", selected = isSaved, onClick = onToggleWatchlist)
            CyriNixFilterCapsule(title = "Remind Me", selected = false, onClick = onRemindMe)
            CyriNixFilterCapsule(title = "Share", selected = false, onClick = onShare)
        }
    }
}

/** The tagline, then the overview from the details or, before they arrive, the item's own. */
@Composable
fun MediaDetailSynopsis(detail: MediaDetails?, item: MediaItem) {
    Column(modifier = Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // A null or blank tagline draws no line at all, so the overview becomes the first line.
        detail?.tagline?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        // A blank overview in the details is treated like a missing one, and a non-blank one is
        // trimmed before it is shown.
        Text(
            text = detail?.overview?.takeIf { it.isNotBlank() }?.trim() ?: item.displayOverview,
            color = Color.White.copy(alpha = 0.75f),
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
    }
}

/** A capsule naming the selected season that opens a menu of the valid seasons. */
@Composable
fun SeasonSelector(
    seasons: List<SeasonSummary>,
    isSeasonMenuOpen: Boolean,
    selectedSeason: Int,
    onSeasonMenuOpenChange: (Boolean) -> Unit,
    onSelectSeason: (Int) -> Unit,
) {
    Box(modifier = Modifier.padding(horizontal = 16.dp)) {
        // The capsule is always drawn selected; tapping it only asks the caller to open the menu.
        CyriNixFilterCapsule(title = "Season $selectedSeason", selected = true, onClick = { onSeasonMenuOpenChange(true) })
        // The caller owns whether the menu shows, through isSeasonMenuOpen; a dismiss outside the
        // menu asks the caller to close it.
        DropdownMenu(expanded = isSeasonMenuOpen, onDismissRequest = { onSeasonMenuOpenChange(false) }) {
            // Every season in the list gets an entry, labelled "Season N" when its name is blank.
            // A pick closes the menu first and then reports the season number.
            seasons.forEach { season ->
                DropdownMenuItem(
                    text = { Text(season.name.ifBlank { "Season ${season.seasonNumber}" }) },
                    onClick = {
                        onSeasonMenuOpenChange(false)
                        onSelectSeason(season.seasonNumber)
                    },
                )
            }
        }
    }
}

/** The error text with a Retry capsule. */
@Composable
fun ErrorMessage(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(message, color = Color(0xFFF87171), fontSize = 13.sp)
        CyriNixFilterCapsule(title = "Retry", selected = true, onClick = onRetry)
    }
}

/** The movie form of [ErrorMessage]: the same body. */
@Composable
fun LoadingErrorMessage(message: String, onRetry: () -> Unit) = ErrorMessage(message, onRetry)

/** Episode placeholders shown while a season's episodes load. */
@Composable
fun LazyItemScope.EmptyEpisodesMessage() = ComposableSingletonsMediaDetailSheet.episodeListPlaceholder(this)

/** The related titles row; [MediaDetailRecommendations] draws it. */
@Composable
fun LazyItemScope.RecommendationsRow(items: List<MediaItem>, onSelect: (MediaItem) -> Unit) {
    // Inside with, this refers to the MediaDetailRecommendations instance, so the LazyItemScope is
    // saved first and used as the explicit receiver of RelatedTitles.
    val scope = this
    with(MediaDetailRecommendations(items, onSelect)) { scope.RelatedTitles() }
}
