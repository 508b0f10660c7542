/*
 * Holds announcements with their open and dismiss callbacks and, when invoked as a lazy list item,
 * renders them all as one banner strip.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import tech.cyrinix.app.core.network.PlatformAnnouncementItem

internal class AnnouncementsItem(
    private val announcements: List<PlatformAnnouncementItem>,
    private val onOpenAnnouncement: (PlatformAnnouncementItem) -> Unit,
    private val onDismissAnnouncement: (PlatformAnnouncementItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Callbacks pass through unchanged, so the caller decides what opening or dismissing does.
        PlatformAnnouncementsBannerStrip(
            announcements = announcements,
            onOpen = onOpenAnnouncement,
            onDismiss = onDismissAnnouncement,
        )
    }
}
