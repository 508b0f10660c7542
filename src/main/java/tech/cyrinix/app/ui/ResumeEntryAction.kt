/*
 * Binds one continue-watching entry to a resume callback as a zero-argument function, so calling
 * it resumes that entry.
 */
package tech.cyrinix.app.ui

import tech.cyrinix.app.core.models.ContinueWatchingEntry

private class ResumeEntryAction(
    private val onResumeEntry: (ContinueWatchingEntry) -> Unit,
    private val entry: ContinueWatchingEntry,
) : () -> Unit {
    override fun invoke() {
        onResumeEntry(entry)
    }
}
