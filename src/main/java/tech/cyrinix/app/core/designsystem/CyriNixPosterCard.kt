/*
 * Draws a poster card: a clipped poster image with an optional rank badge and watchlist button on
 * top, and a one-line title below. The whole card is one pressable area that calls onClick. The
 * watchlist button has its own click, which calls only onToggleWatchlist. The card does not change
 * the saved state itself. The caller must pass the new isInWatchlist for the icon and colours to
 * switch.
 */
package tech.cyrinix.app.core.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.cyrinix.app.core.models.MediaItem

/**
 * Poster with its title below. The poster is 2:3 unless [posterHeight] is given. A [ranking] adds a
 * gold rank badge; the watchlist toggle shows only when [onToggleWatchlist] is given, gold when the
 * title is saved. A weight or width in [modifier] overrides [width].
 */
@Composable
fun CyriNixPosterCard(
    item: MediaItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    width: Dp = 148.dp,
    posterHeight: Dp? = null,
    ranking: Int? = null,
    isInWatchlist: Boolean = false,
    onToggleWatchlist: (() -> Unit)? = null,
) {
    // pressableScale wraps the whole column, so a tap on the title opens the item as well as a tap
    // on the poster.
    Column(
        modifier = modifier.width(width).pressableScale(0.96f, onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // By default the height comes from the width. At 148 dp wide, 2:3 gives a poster 222 dp
        // tall. A fixed posterHeight replaces the ratio, and the image is cropped to fit.
        val posterSize = if (posterHeight != null) Modifier.height(posterHeight) else Modifier.aspectRatio(2f / 3f)
        // fillMaxWidth comes before the size rule, so the aspect ratio is worked out from the
        // card's width.
        Box(modifier = Modifier.fillMaxWidth().then(posterSize).clip(RoundedCornerShape(12.dp))) {
            CyriNixMediaImage(url = item.posterURL, contentDescription = item.displayTitle, modifier = Modifier.fillMaxSize())
            // Any Int is shown as given, including 0.
            if (ranking != null) {
                // The first padding moves the badge 6 dp from the corner. The background comes
                // next, and the inner padding after it forms the gold pill around the number.
                Text(
                    text = "$ranking",
                    color = Color.Black,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp)
                        .background(CyriNixColors.Gold, RoundedCornerShape(6.dp))
                        .padding(horizontal = 7.dp, vertical = 2.dp),
                )
            }
            // This button's own clickable takes the taps inside the circle.
            if (onToggleWatchlist != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(if (isInWatchlist) CyriNixColors.Gold else Color.Black.copy(alpha = 0.6f))
                        .clickable(onClick = onToggleWatchlist),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon, label and tint all switch on isInWatchlist, so a saved title shows
                    // a filled black bookmark on gold.
                    Icon(
                        imageVector = if (isInWatchlist) Icons.Default.Bookmark else Icons.Default.BookmarkBorder,
                        contentDescription = if (isInWatchlist) "Remove from Watchlist" else "Add to Watchlist",
                        tint = if (isInWatchlist) Color.Black else Color.White,
                        modifier = Modifier.size(16.dp),
                    )
                }
            }
        }
        // The title uses the card's width and is cut to one line with an ellipsis.
        Text(
            text = item.displayTitle,
            color = CyriNixColors.TextPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
