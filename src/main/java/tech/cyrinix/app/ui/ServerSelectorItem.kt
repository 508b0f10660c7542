/*
 * Draws a compact card inside a lazy list item that shows the active server's quality and name,
 * and opens the server selector sheet when pressed. It reads the active server from the shared
 * session state and writes only the sheet flag, leaving the choice of server to whatever shows
 * that sheet.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.cyrinix.app.core.designsystem.pressableScale
import tech.cyrinix.app.core.designsystem.solidSurfaceCard
import tech.cyrinix.app.core.playback.CinemaPlayerSessionState

/**
 * Reading sessionState.value during composition subscribes this item to it, so switching the
 * active server recomposes the card and updates both text lines without any extra call.
 */
@Composable
internal fun LazyItemScope.ServerSelectorItem(
    showServerSelectorSheet: MutableState<Boolean>,
    sessionState: State<CinemaPlayerSessionState>,
) {
    // The press handler only ever sets the flag to true. The leading Dns icon has a null
    // description, so screen readers skip it, while the trailing icon carries "Select Server".
    // Padding comes last in the modifier chain, so the pressable area includes the 12 dp and 8 dp
    // insets. The test tag lets UI tests locate the button.
    Row( modifier = Modifier.pressableScale(onClick = {showServerSelectorSheet.value = true}).solidSurfaceCard(cornerRadius = 12.dp).padding(horizontal = 12.dp, vertical = 8.dp).testTag("open_server_selector_button"), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { Icon(imageVector = Icons.Default.Dns, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color.White.copy(alpha = 0.8f)); Column(verticalArrangement = Arrangement.spacedBy(1.dp), horizontalAlignment = Alignment.Start) { Text(text = "Server · ${sessionState.value.activeServer.quality}", color = Color.White.copy(alpha = 0.55f), fontSize = 10.sp); Text(text = sessionState.value.activeServer.name, color = Color.White, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold) }; Icon(imageVector = Icons.Default.UnfoldMore, contentDescription = "Select Server", modifier = Modifier.size(13.dp), tint = Color.White.copy(alpha = 0.5f)) }
}
