/*
 * Callable click handler that saves its language code to the repository, then syncs preferences to
 * the backend.
 */
package tech.cyrinix.app.ui

import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

internal class SetContentLanguageAction(
    val appViewModel: CyriNixAppViewModel,
    val code: String
) : Function0<Unit> {
    override fun invoke() {
        appViewModel.repository.setPreferredContentLanguage(code)
        appViewModel.syncPreferencesToBackend()
    }
}
