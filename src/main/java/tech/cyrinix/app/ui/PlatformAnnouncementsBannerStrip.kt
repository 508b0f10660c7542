/*
 * Renders announcements as fixed-width cards in a horizontal lazy row. Each card reports its
 * announcement back to the caller through onOpen or onDismiss. The strip keeps no state, so a
 * dismissed card goes away only when the caller passes a list without it. severityColor maps the
 * severity text to one of three palette colours.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.height
import tech.cyrinix.app.core.designsystem.CyriNixColors
import tech.cyrinix.app.core.designsystem.solidSurfaceCard
import tech.cyrinix.app.core.network.PlatformAnnouncementItem

/**
 * Row of announcement cards: a bar in the severity's colour, the title and the start of the body.
 * Tapping a card opens it; the close icon dismisses it. An empty list draws nothing.
 */
@Composable
fun PlatformAnnouncementsBannerStrip(
    announcements: List<PlatformAnnouncementItem>,
    onOpen: (PlatformAnnouncementItem) -> Unit,
    onDismiss: (PlatformAnnouncementItem) -> Unit,
) {
    if (announcements.isEmpty()) return
    LazyRow(
        contentPadding = PaddingValues(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Cards are keyed by announcement id, so ids must be unique within the list. The same id
        // builds the test tag, which lets a test find one particular card.
        items(announcements, key = { it.id }) { announcement ->
            Row(
                modifier = Modifier
                    .width(300.dp)
                    .height(IntrinsicSize.Min)
                    .solidSurfaceCard(14.dp)
                    .clickable { onOpen(announcement) }
                    .testTag("announcement_${announcement.id}"),
            ) {
                // The Row is measured at its minimum intrinsic height, which gives fillMaxHeight a
                // bounded height to fill. The 4dp bar therefore matches the height of the text
                // column.
                Box(modifier = Modifier.width(4.dp).fillMaxHeight().background(severityColor(announcement.severity)))
                Column(
                    modifier = Modifier.weight(1f).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(announcement.title, color = CyriNixColors.TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(announcement.body, color = CyriNixColors.TextSecondary, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                // The close target is a 28dp circle whose inner 5dp padding leaves 18dp for the
                // icon. Its clickable sits inside the card's clickable and consumes the tap, so a
                // tap here calls onDismiss and not onOpen.
                Box(
                    modifier = Modifier
                        .padding(8.dp)
                        .size(28.dp)
                        .clip(CircleShape)
                        .clickable { onDismiss(announcement) }
                        .padding(5.dp),
                ) {
                    ComposableSingletonsCyriNixApp.closeAnnouncementIcon()
                }
            }
        }
    }
}

/**
 * Lowercasing makes the match case-insensitive: "CRITICAL" gives Ruby and "Warning" gives Gold.
 * Any other severity falls through to Violet.
 */
private fun severityColor(severity: String) = when (severity.lowercase()) {
    "critical" -> CyriNixColors.Ruby
    "warning" -> CyriNixColors.Gold
    else -> CyriNixColors.Violet
}
