/*
 * Wraps a view-model call as a no-argument action that schedules a watch reminder for one captured
 * media item.
 */
package tech.cyrinix.app.ui

import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

internal class ScheduleWatchReminderAction(
    private val viewModel: CyriNixAppViewModel,
    private val item: MediaItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.scheduleWatchReminder(item)
    }
}
