/*
 * Draws one tappable capsule for the server at the given index in the server row, styled as active
 * or inactive. A server counts as active only when no trailer is playing and its name matches the
 * session's active server. The click handler is built once per engine, server and repository and
 * handed to pressableScale. The label shows the server's name, its quality and an estimated
 * latency.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.cyrinix.app.core.database.CyriNixRepository
import tech.cyrinix.app.core.designsystem.CyriNixColors
import tech.cyrinix.app.core.designsystem.pressableScale
import tech.cyrinix.app.core.models.StreamServer
import tech.cyrinix.app.core.playback.CinemaPlayerEngine
import tech.cyrinix.app.core.playback.CinemaPlayerSessionState
import tech.cyrinix.app.core.providers.StreamProviderEngine

/**
 * One server pill in the server row; the pill is active when it is the
 * session's server and no trailer is playing.
 */
@Composable
fun LazyItemScope.ServerItemContent(
    items: List<StreamServer>,
    index: Int,
    engine: CinemaPlayerEngine,
    repository: CyriNixRepository,
    isPlayingTrailer: MutableState<Boolean>,
    sessionState: State<CinemaPlayerSessionState>,
) {
    // Indexing throws if index is outside items, so the caller must pass an index valid for this
    // same list.
    val server = items[index]
    // The comparison is by name, not by object identity, and while a trailer plays every pill is
    // drawn inactive.
    val isActive = !isPlayingTrailer.value && server.name == sessionState.value.activeServer.name
    val latency = StreamProviderEngine.estimatedEdgeLatencyMs(server)
    // Capsule server pills — active = solid high-contrast capsule,
    // inactive = subtle ghost capsule. Quality + latency tucked behind a soft dot.
    val capsuleShape = RoundedCornerShape(50)
    // Kept across recompositions until engine, server or repository changes, so pressableScale
    // receives the same action instance each time.
    val onClick = remember(engine, server, repository) {
        ServerClickAction(engine, server, repository, isPlayingTrailer)
    }
    // Inactive pills sit on the surface color with a faint hairline border, while the active pill
    // is solid white with no border, which is why its text switches to black.
    Row(
        modifier = Modifier
            .pressableScale(0.96f, onClick = onClick)
            .clip(capsuleShape)
            .background(if (isActive) Color.White else CyriNixColors.Surface, capsuleShape)
            .then(
                if (isActive) Modifier
                else Modifier.border(0.5.dp, Color.White.copy(alpha = 0.08f), capsuleShape),
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = server.name,
            color = if (isActive) Color.Black else Color.White,
            fontSize = 12.5.sp,
            fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
        )
        Text(
            text = "·",
            color = if (isActive) Color.Black.copy(alpha = 0.45f) else Color.White.copy(alpha = 0.35f),
            fontSize = 12.sp,
        )
        // Renders the quality followed by the estimated latency with an ms suffix, dimmer than the
        // name in either state.
        Text(
            text = "${server.quality} · ${latency}ms",
            color = if (isActive) Color.Black.copy(alpha = 0.75f) else Color.White.copy(alpha = 0.55f),
            fontSize = 11.sp,
        )
    }
}
