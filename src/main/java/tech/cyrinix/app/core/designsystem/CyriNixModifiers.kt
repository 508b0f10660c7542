package tech.cyrinix.app.core.designsystem

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Clickable that shrinks to [scale] while pressed and springs back on release; a disabled
 * modifier neither scales nor clicks.
 */
fun Modifier.pressableScale(
    scale: Float = 0.97f,
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier = composed {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val current by animateFloatAsState(if (pressed && enabled) scale else 1f, label = "pressableScale")
    Modifier
        .graphicsLayer {
            scaleX = current
            scaleY = current
        }
        .clickable(interactionSource = interactionSource, indication = null, enabled = enabled, onClick = onClick)
}

/** Opaque rounded card on the surface colour with a faint outline. */
fun Modifier.solidSurfaceCard(cornerRadius: Dp): Modifier {
    val shape = RoundedCornerShape(cornerRadius)
    return clip(shape)
        .background(CyriNixColors.Surface, shape)
        .border(0.5.dp, CyriNixColors.SubtleStroke, shape)
}

/** Translucent rounded panel: a white tint of [alpha] over the glass base, outlined at [strokeAlpha]. */
fun Modifier.liquidGlass(cornerRadius: Dp, alpha: Float, strokeAlpha: Float): Modifier {
    val shape = RoundedCornerShape(cornerRadius)
    return clip(shape)
        .background(CyriNixColors.GlassBase, shape)
        .background(Color.White.copy(alpha = alpha), shape)
        .border(0.5.dp, Color.White.copy(alpha = strokeAlpha), shape)
}
