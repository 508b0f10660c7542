/*
 * Draws one pill-shaped filter button. Its fill, border, text colour, weight and optional icon
 * colour all follow the selected flag. The capsule does not flip its own selection. A tap only
 * calls onClick, so the caller must pass the new selected value for the look to change.
 */
package tech.cyrinix.app.core.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Selectable capsule: selected is a white fill with black text, unselected the surface colour
 * with white text and an outline. An [icon] sits before the title in the same content colour.
 */
@Composable
fun CyriNixFilterCapsule(
    title: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    icon: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    // A 50 percent corner makes the ends full semicircles at any height.
    val shape = RoundedCornerShape(50)
    // One colour serves both the title and the icon, so they always match.
    val contentColor = if (selected) Color.Black else CyriNixColors.TextPrimary
    // pressableScale comes first, so the whole capsule shrinks while pressed. The padding comes
    // last, so the fill and border surround the padded content.
    Row(
        modifier = modifier
            .pressableScale(0.95f, onClick = onClick)
            .clip(shape)
            .background(if (selected) Color.White else CyriNixColors.Surface, shape)
            .border(0.5.dp, if (selected) Color.White else CyriNixColors.SpecularStroke, shape)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no icon, the row holds only the title, and no extra gap is added.
        if (icon != null) {
            // An icon that uses the default tint takes this colour from LocalContentColor. An icon
            // given an explicit tint keeps its own colour.
            CompositionLocalProvider(LocalContentColor provides contentColor) { icon() }
        }
        // Selection also raises the weight from Medium to SemiBold.
        Text(
            text = title,
            color = contentColor,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
