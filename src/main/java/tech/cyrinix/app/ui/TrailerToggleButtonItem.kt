/*
 * Draws a toggle button in a lazy list item that switches the player between the trailer and the
 * movie. The caller owns all state through MutableState holders, and a click writes to them in a
 * fixed order before it calls engine.markLoading. The background, icon tint and label read
 * isPlayingTrailer, so they recompose when a click flips it.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircleFilled
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.cyrinix.app.core.designsystem.pressableScale
import tech.cyrinix.app.core.designsystem.solidSurfaceCard
import tech.cyrinix.app.core.playback.CinemaPlayerEngine

@Composable
internal fun LazyItemScope.TrailerToggleButtonItem(
    engine: CinemaPlayerEngine,
    isPlayingTrailer: MutableState<Boolean>,
    isTrailerFrameReady: MutableState<Boolean>,
    isTrailerPaused: MutableState<Boolean>,
    reloadNonce: MutableIntState,
) {
    // Switches between the trailer and the movie and forces the player to reload.
    val onClick: () -> Unit = remember(engine) {
        {
            isPlayingTrailer.value = !isPlayingTrailer.value
            // Clears the frame-ready and paused flags so the newly chosen source starts unpaused
            // and is treated as having no frame yet.
            isTrailerFrameReady.value = false
            isTrailerPaused.value = false
            // The counter moves to a new value on every click, for example from 3 to 4, even when
            // toggling back to the same source.
            reloadNonce.intValue = reloadNonce.intValue + 1
            engine.markLoading()
        }
    }
    // The padding comes after the clip and background, so the 12 by 10 dp inset sits inside the
    // coloured shape.
    val buttonModifier = Modifier
        .pressableScale(onClick = onClick)
        .then(
            if (isPlayingTrailer.value) {
                Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White)
            } else {
                Modifier.solidSurfaceCard(12.dp)
            },
        )
        .padding(horizontal = 12.dp, vertical = 10.dp)
        .testTag("player_trailer_toggle_button")

    Row(
        modifier = buttonModifier,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the text label beside it conveys the
        // button's meaning.
        Icon(
            Icons.Default.PlayCircleFilled,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = if (isPlayingTrailer.value) Color.Black else Color.White,
        )
        Text(
            text = if (isPlayingTrailer.value) "Back to Movie" else "Trailer",
            color = if (isPlayingTrailer.value) Color.Black else Color.White,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
