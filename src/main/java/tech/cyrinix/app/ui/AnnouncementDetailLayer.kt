package tech.cyrinix.app.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import tech.cyrinix.app.core.designsystem.CyriNixColors
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

/**
 * The opened announcement (from the Home strip or the settings list), shown while the view
 * model's `selectedAnnouncement` is set. Close keeps it; Dismiss hides it for good.
 */
@Composable
fun AnnouncementDetailLayer(viewModel: CyriNixAppViewModel) {
    val announcement by viewModel.selectedAnnouncement.collectAsState()
    val item = announcement ?: return
    AlertDialog(
        onDismissRequest = { viewModel.closeAnnouncementDetails() },
        containerColor = CyriNixColors.SurfaceElevated,
        titleContentColor = Color.White,
        textContentColor = Color.White.copy(alpha = 0.8f),
        title = { Text(item.title) },
        text = { Text(item.body) },
        confirmButton = {
            TextButton(onClick = { viewModel.closeAnnouncementDetails() }) { Text("Close", color = Color.White) }
        },
        dismissButton = {
            // dismissAnnouncement also clears the selection, which closes this dialog.
            TextButton(onClick = { viewModel.dismissAnnouncement(item.id) }) { Text("Dismiss", color = CyriNixColors.Gold) }
        },
    )
}
