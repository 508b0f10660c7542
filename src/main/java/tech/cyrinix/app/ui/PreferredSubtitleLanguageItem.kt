/*
 * Renders one subtitle language as a filter capsule. Each pair holds a stored code first and a
 * visible label second. The capsule is selected when the preferred subtitle language equals that
 * code. Clicking saves the code through the repository and then calls the view model's preference
 * sync.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import tech.cyrinix.app.core.designsystem.CyriNixFilterCapsule
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

private class PreferredSubtitleLanguageItem(
    private val items: List<Pair<String, String>>,
    private val viewModel: CyriNixAppViewModel,
    private val preferredSubtitleLanguage: State<String>,
) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        CyriNixFilterCapsule(
            title = items[index].second,
            selected = preferredSubtitleLanguage.value == items[index].first,
            onClick = { viewModel.repository.setPreferredSubtitleLanguage(items[index].first); viewModel.syncPreferencesToBackend() },
        )
    }
}
