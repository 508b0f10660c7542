/*
 * Renders a full-height modal bottom sheet for one media item as a single lazy list. It stacks a
 * header, info, actions and synopsis, then a season picker and episode rows for series or only an
 * error row for movies, and finally cast and recommendation rows when they have data. Every play
 * tap, whether from the header, the actions or an episode row, goes through the same
 * onPlay(season, episode) callback. The only state kept here is whether the season menu is open,
 * plus a per-badge flag recording that a cast portrait failed to load. EpisodeCardRow draws one
 * episode card, and CastMemberBadge draws a circular portrait that falls back to a person icon.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import tech.cyrinix.app.core.designsystem.CyriNixColors
import tech.cyrinix.app.core.designsystem.CyriNixMediaImage
import tech.cyrinix.app.core.designsystem.pressableScale
import tech.cyrinix.app.core.designsystem.solidSurfaceCard
import tech.cyrinix.app.core.models.CastMember
import tech.cyrinix.app.core.models.EpisodeItem
import tech.cyrinix.app.core.models.MediaContentType
import tech.cyrinix.app.core.models.MediaDetailBundle
import tech.cyrinix.app.core.models.MediaItem

/**
 * Bottom sheet showing details, actions, episodes, cast and recommendations for a media item.
 */
@Composable
fun MediaDetailSheet(
    item: MediaItem,
    bundle: MediaDetailBundle?,
    logoUrl: String? = null,
    selectedSeason: Int,
    episodes: List<EpisodeItem>,
    isLoading: Boolean,
    errorMessage: String? = null,
    isSaved: Boolean,
    onDismiss: () -> Unit,
    onPlay: (Int?, Int?) -> Unit,
    onToggleWatchlist: () -> Unit,
    onRemindMe: () -> Unit,
    onShare: () -> Unit = {},
    onSelectSeason: (Int) -> Unit,
    onSelectRecommendation: (MediaItem) -> Unit,
    onRetry: () -> Unit = {}
) {
    // skipPartiallyExpanded = true makes the sheet open straight to full height, with no
    // half-height resting state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // A null bundle gives a null detail and empty cast, recommendation and season lists, so the
    // sections that depend on them are simply left out.
    val detail = bundle?.details
    val cast = bundle?.cast.orEmpty()
    val recommendations = bundle?.recommendations.orEmpty()
    val seasons = detail?.validSeasons.orEmpty()

    // Either check alone marks the item as a movie. A raw mediaType of "movie" therefore
    // suppresses the season and episode section even when the resolved content type disagrees.
    val movie = item.resolvedContentType == MediaContentType.MOVIE || item.mediaType == "movie"
    // This survives recompositions of the sheet but resets whenever the sheet leaves composition.
    // SeasonSelector reads it and changes it only through onSeasonMenuOpenChange.
    var isSeasonMenuOpen by remember { mutableStateOf(false) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = CyriNixColors.Obsidian,
        contentColor = Color.White
    ) {
        // Each section is its own lazy item, so off-screen sections are not composed. Sections sit
        // 20dp apart, with 44dp of padding after the last one.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(CyriNixColors.Obsidian)
                .testTag("media_detail_sheet"),
            contentPadding = PaddingValues(bottom = 44.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            item {
                MediaDetailHeader(
                    item = item,
                    onDismiss = onDismiss,
                    onPlay = onPlay,
                    selectedSeason = selectedSeason,
                    logoUrl = logoUrl
                )
            }

            item { MediaDetailInfo(detail, item) }

            item {
                MediaDetailActions(
                    onPlay = onPlay,
                    selectedSeason = selectedSeason,
                    isMovie = movie,
                    onToggleWatchlist = onToggleWatchlist,
                    onRemindMe = onRemindMe,
                    onShare = onShare,
                    isSaved = isSaved,
                    item = item
                )
            }

            item { MediaDetailSynopsis(detail, item) }

            if (!movie) {
                item {
                    SeasonSelector(
                        seasons = seasons,
                        isSeasonMenuOpen = isSeasonMenuOpen,
                        selectedSeason = selectedSeason,
                        onSeasonMenuOpenChange = { isSeasonMenuOpen = it },
                        onSelectSeason = onSelectSeason
                    )
                }

                // Precedence is error, then loading, then episodes. A non-blank error hides any
                // episodes already loaded. Loading with episodes already present keeps showing
                // them instead of the placeholder. Not loading with no episodes shows nothing
                // below the selector.
                if (!errorMessage.isNullOrBlank()) {
                    item { ErrorMessage(errorMessage, onRetry) }
                } else if (isLoading && episodes.isEmpty()) {
                    item { EmptyEpisodesMessage() }
                } else if (episodes.isNotEmpty()) {
                    // Only the first 36 episodes are shown; for example, a 50-episode season lists
                    // episodes 1 through 36.
                    val episodesList = episodes.take(36)
                    // Keys have the form "season_episode", such as "2_5". LazyColumn requires
                    // unique keys, so the list must not contain two entries with the same season
                    // and episode pair.
                    items(episodesList.size, key = { idx ->
                        val ep = episodesList[idx]
                        "${ep.seasonNumber}_${ep.episodeNumber}"
                    }) { idx ->
                        EpisodeListItem(
                            episode = episodesList[idx],
                            parentItem = item,
                            onPlay = onPlay,
                            selectedSeason = selectedSeason
                        )
                    }
                }
            } else {
                // Movies have no episode list, so only a non-blank error adds a row here; the
                // loading flag is not shown for movies.
                if (!errorMessage.isNullOrBlank()) {
                    item { LoadingErrorMessage(errorMessage, onRetry) }
                }
            }

            // The cast row is skipped entirely when the list is empty, as is the recommendations
            // row below.
            if (cast.isNotEmpty()) {
                item { CastRow(cast) }
            }

            if (recommendations.isNotEmpty()) {
                item { RecommendationsRow(recommendations, onSelectRecommendation) }
            }
        }
    }
}

/** One episode of the selected season; a tap plays it. */
@Composable
fun EpisodeListItem(episode: EpisodeItem, parentItem: MediaItem, onPlay: (Int?, Int?) -> Unit, selectedSeason: Int) {
    // The season passed to onPlay is the sheet's selectedSeason, not episode.seasonNumber, so this
    // relies on the episodes belonging to the selected season. The parent's backdrop URL, or an
    // empty string when it is null, becomes the fallback thumbnail.
    EpisodeCardRow(episode, parentItem.backdropURL.orEmpty()) { onPlay(selectedSeason, episode.episodeNumber) }
}

@Composable
private fun EpisodeCardRow(item: EpisodeItem, fallbackImageUrl: String, onClick: () -> Unit) {
    // Modifier order matters here. The first padding insets the whole pressable card 16dp from the
    // sheet edges, while the last padding adds 10dp inside the card surface around the content.
    val rowSurface = Modifier
        .fillMaxWidth()
        .padding(horizontal = 16.dp)
        .pressableScale(0.98f, onClick = onClick)
        .solidSurfaceCard(12.dp)
        .padding(10.dp)
    Row(
        modifier = rowSurface,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The thumbnail is a fixed 112 by 64dp. Clipping comes before the background so the fill
        // also gets the 8dp rounded corners.
        Box(
            modifier = Modifier
                .width(112.dp)
                .height(64.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(CyriNixColors.SurfaceElevated)
                .border(0.5.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            // stillURL is used whenever it is non-null, even if blank; only a null value falls
            // back to the backdrop.
            CyriNixMediaImage(
                url = item.stillURL ?: fallbackImageUrl,
                contentDescription = item.name,
                modifier = Modifier.fillMaxSize()
            )
            // Declared after the image, so this 28dp circular play badge is drawn on top of it,
            // centered in the thumbnail.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.62f))
                    .border(0.5.dp, Color.White.copy(alpha = 0.25f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = "Play Episode ${item.episodeNumber}",
                    modifier = Modifier.size(15.dp),
                    tint = Color.White
                )
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Shows the number and title on one line, for example "3. Pilot", and ellipsizes
            // anything longer.
            Text(
                text = "${item.episodeNumber}. ${item.name}",
                color = Color.White,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // A null or blank overview is replaced by a generic label, for example "Episode 3", so
            // the second line is never empty.
            val description = item.overview?.takeIf { it.isNotBlank() } ?: "Episode ${item.episodeNumber}"
            Text(
                text = description,
                color = Color.White.copy(alpha = 0.55f),
                fontSize = 12.sp,
                lineHeight = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }
}

@Composable
internal fun CastMemberBadge(member: CastMember) {
    // The failure flag is keyed on profileURL, so it resets to false whenever the badge receives a
    // different URL and the new image gets tried.
    val profileLoadError = remember(member.profileURL) { mutableStateOf(false) }
    Column(
        modifier = Modifier.width(72.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(CyriNixColors.Surface)
                .border(0.5.dp, Color.White.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The image is attempted only for a non-blank URL that has not already failed. onError
            // sets the flag, which recomposes this badge into the person icon, and the same URL is
            // not retried.
            if (!member.profileURL.isNullOrBlank() && !profileLoadError.value) {
                AsyncImage(
                    model = member.profileURL,
                    contentDescription = member.name,
                    modifier = Modifier.fillMaxSize(),
                    onError = { profileLoadError.value = true },
                    contentScale = ContentScale.Crop
                )
            } else {
                Icon(
                    imageVector = Icons.Default.Person,
                    contentDescription = member.name,
                    modifier = Modifier.size(24.dp),
                    tint = Color.White.copy(alpha = 0.35f)
                )
            }
        }
        // The name is limited to one centered line inside the 72dp-wide column and is ellipsized
        // when longer.
        Text(
            text = member.name,
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
