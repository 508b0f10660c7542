/*
 * Draws a centred empty-state block: a muted icon, a bold title, a secondary message and a white
 * button. The view keeps no state, and the button only passes taps to onActionClick.
 */
package tech.cyrinix.app.core.designsystem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Centred icon, title and message with one action button below. */
@Composable
fun CyriNixEmptyStateView(
    icon: ImageVector,
    title: String,
    message: String,
    buttonText: String,
    onActionClick: () -> Unit,
) {
    // fillMaxWidth lets the centred alignment use the whole width. The 32 dp inset keeps wrapped
    // text off the screen edges.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has no content description, because the title beside it already says what it is
        // for.
        Icon(imageVector = icon, contentDescription = null, tint = CyriNixColors.TextMuted, modifier = Modifier.size(44.dp))
        // Horizontal alignment only places each Text box, so TextAlign.Center is what centres
        // wrapped lines inside it.
        Text(title, color = CyriNixColors.TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(message, color = CyriNixColors.TextSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
        // The button colours are set explicitly, so the button stays white with black text
        // whatever the theme's primary colour is.
        Button(
            onClick = onActionClick,
            colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black),
        ) {
            Text(buttonText, fontWeight = FontWeight.SemiBold)
        }
    }
}
