/*
 * Draws a small close glyph for one announcement and puts that announcement's title into the
 * accessibility description, so each dismiss control is announced distinctly; it handles no clicks
 * itself.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import tech.cyrinix.app.core.network.PlatformAnnouncementItem

/** Close icon shown on an announcement in the settings sheet. */
class SettingsSheetAnnouncementDismissIcon(
  private val announcement: PlatformAnnouncementItem,
) {
  @Composable
  operator fun invoke() {
    // The description interpolates the title, so an announcement titled News is read as "Dismiss
    // News".
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = "Dismiss ${announcement.title}",
      modifier = Modifier.size(16.dp),
      tint = Color.White.copy(alpha = 0.65f),
    )
  }
}
