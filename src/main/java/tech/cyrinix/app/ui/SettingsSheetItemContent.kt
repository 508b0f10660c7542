/*
 * Renders an about-and-updates card as a single lazy-list item of a settings sheet. Version,
 * release notes and support contact come from the diagnostics state, and the notices come from the
 * announcements list state. The class holds the view model, both states and a dismiss callback
 * from construction, and invoking it with a LazyItemScope emits the card. Because each State's
 * value is read inside the composable body, changes to either state recompose the card. Taps go
 * back to view model calls, and opening an announcement runs the dismiss callback before asking
 * the view model for details.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.cyrinix.app.core.designsystem.CyriNixFilterCapsule
import tech.cyrinix.app.core.designsystem.solidSurfaceCard
import tech.cyrinix.app.core.models.MediaContentType
import tech.cyrinix.app.core.network.BackendDiagnostics
import tech.cyrinix.app.core.network.PlatformAnnouncementItem
import tech.cyrinix.app.core.providers.StreamProviderEngine
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

internal class SettingsSheetItemContent(
    val viewModel: CyriNixAppViewModel,
    val diagnostics: State<BackendDiagnostics>,
    val announcements: State<List<PlatformAnnouncementItem>>,
    val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope): Unit {
        with(scope) {
            Column(
                modifier = Modifier.fillMaxWidth().solidSurfaceCard(cornerRadius = 14.dp).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("About CyriNix & Updates", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // When latestVersion is null, the installed version is shown in its place, so
                // installed 2.1 with no known release reads "Latest Release: v2.1" instead of
                // "vnull".
                Text(
                    text = "Installed Version: v${viewModel.appVersionName} · Latest Release: v${diagnostics.value.latestVersion ?: viewModel.appVersionName}",
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 12.5.sp,
                )
                // The count is the size of the server list for movie content only, and the
                // "Online" wording is fixed text that does not come from diagnostics.
                Text(
                    text = "Service Status: Online · ${StreamProviderEngine.servers(MediaContentType.MOVIE).size} Streaming Sources Ready",
                    color = Color.White.copy(alpha = 0.65f),
                    fontSize = 12.sp,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // The selected flag only sets how the capsule looks; the refresh runs on every
                    // tap whatever the flag says.
                    CyriNixFilterCapsule(title = "Check for Updates & Refresh", selected = true) {
                        viewModel.refreshPlatformBootstrap()
                    }
                    CyriNixFilterCapsule(title = "Clear Cache", selected = false) {
                        viewModel.clearApplicationCaches()
                    }
                }
                // isNullOrBlank skips null, empty and whitespace-only notes, so the "What's New"
                // prefix never appears without text after it.
                if (!diagnostics.value.releaseNotes.isNullOrBlank()) {
                    Text("What's New: ${diagnostics.value.releaseNotes}", color = Color.White.copy(alpha = 0.55f), fontSize = 11.5.sp)
                }
                // The whole section, header included, is left out for an empty list; with three
                // items the header reads "(3)".
                if (announcements.value.isNotEmpty()) {
                    Text("Service Announcements (${announcements.value.size})", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
                    announcements.value.forEach { item ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color.White.copy(alpha = 0.05f)).clickable {
                                // The sheet's dismiss callback runs first, so it is asked to close
                                // before the details for this item are requested.
                                onDismiss()
                                viewModel.openAnnouncementDetails(item)
                            }.padding(10.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // weight(1f) gives the text column the width left after the fixed 48
                            // dp button, so a long title ellipsizes after one line and a body
                            // after two instead of pushing the button out.
                            Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                                Text(item.title, color = Color.White, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(item.body, color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            }
                            // The button handles its own click and passes only the item's id, so
                            // dismissing a notice does not go through the row's clickable that
                            // opens details.
                            IconButton(onClick = { viewModel.dismissAnnouncement(item.id) }, modifier = Modifier.size(48.dp)) {
                                // A dismiss icon object is built for this item and invoked at once
                                // to draw the button's content.
                                SettingsSheetAnnouncementDismissIcon(item)()
                            }
                        }
                    }
                }
                // ifBlank puts a fixed fallback contact in place of an empty or whitespace-only
                // supportEmail, so the line always ends with some address.
                Text(
                    text = "Help & Documentation: app.example/docs · Support: ${diagnostics.value.supportEmail.ifBlank { "support@app.example" }}",
                    color = Color.White.copy(alpha = 0.45f),
                    fontSize = 11.sp,
                )
            }
        }
    }
}
