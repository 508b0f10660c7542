/*
 * Draws one continue-watching card: a 16:9 backdrop that resumes on tap, with a centred resume
 * button, a remove button in the corner and a progress bar along its bottom edge, then a row with
 * the title, the badge and the detail and next-episode buttons. The card keeps no entry state of
 * its own. Each button only calls the one callback it is given, so the card changes or disappears
 * only when the caller updates the entry it passes in. CardAction draws every small round button
 * on the card.
 */
package tech.cyrinix.app.core.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.cyrinix.app.core.models.ContinueWatchingEntry
import tech.cyrinix.app.core.models.MediaContentType

/**
 * Backdrop that resumes on tap, with a remove button, the watched share as a bar, the title, the
 * entry's badge (season and episode for series) and buttons for details and, for series, the next
 * episode.
 */
@Composable
fun CyriNixContinueWatchingCard(
    entry: ContinueWatchingEntry,
    onPlay: () -> Unit,
    onRemove: () -> Unit,
    onDetails: () -> Unit,
    onEpisodes: () -> Unit,
) {
    // The poster, backdrop and title below are all read from this one media value.
    val media = entry.media
    // The width is fixed, so every card in a row matches. The backdrop height follows from 16:9:
    // 260 × 9 / 16 ≈ 146 dp.
    Column(modifier = Modifier.width(260.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Clipping comes before pressableScale, so the rounded shape both scales and takes taps. A
        // tap anywhere on the backdrop that misses a button calls onPlay.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(12.dp))
                .pressableScale(0.97f, onClick = onPlay),
        ) {
            // With no backdrop, the portrait poster is used and cropped to fill the 16:9 box, so
            // its top and bottom are cut off.
            CyriNixMediaImage(
                url = media.backdropURL ?: media.posterURL,
                contentDescription = media.displayTitle,
                modifier = Modifier.fillMaxSize(),
            )
            // This button calls the same onPlay as the backdrop, so both places resume.
            CardAction(Icons.Default.PlayArrow, "Resume", onPlay, Modifier.align(Alignment.Center))
            // The padding comes before CardAction's size, so it insets the button 6 dp from the
            // corner and the circle stays 30 dp.
            CardAction(Icons.Default.Close, "Remove from Continue Watching", onRemove, Modifier.align(Alignment.TopEnd).padding(6.dp))
            // The track spans the full backdrop width at a quarter white. The filled part inside
            // it is drawn on top.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .height(4.dp)
                    .background(Color.White.copy(alpha = 0.25f)),
            ) {
                // progressFraction is a share of the track width. For example, 0.4 fills 104 dp of
                // the 260 dp track.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(entry.progressFraction.toFloat())
                        .height(4.dp)
                        .background(CyriNixColors.Red),
                )
            }
        }
        // The title column takes all the width the buttons leave. A long title is cut with an
        // ellipsis, and the buttons keep their size.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = media.displayTitle,
                    color = CyriNixColors.TextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The badge text is shown as the entry gives it, in a smaller, dimmer style.
                Text(text = entry.subtitleBadge, color = CyriNixColors.TextSecondary, fontSize = 12.sp)
            }
            CardAction(Icons.Default.Info, "Details", onDetails)
            // Only MOVIE hides the next-episode button. Every other resolved type shows it.
            if (media.resolvedContentType != MediaContentType.MOVIE) {
                CardAction(Icons.Default.SkipNext, "Next Episode", onEpisodes)
            }
        }
    }
}

/**
 * A 30 dp circle on 60% black with a 16 dp white icon. The whole circle is clickable with the
 * default indication. The caller's modifier comes first, so its alignment and padding sit outside
 * the circle.
 */
@Composable
private fun CardAction(icon: ImageVector, description: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(30.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.6f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The description is only the accessibility label. No visible text is drawn.
        Icon(imageVector = icon, contentDescription = description, tint = Color.White, modifier = Modifier.size(16.dp))
    }
}
