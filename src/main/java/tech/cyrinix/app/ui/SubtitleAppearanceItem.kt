/*
 * Renders one subtitle appearance option as a filter capsule. Each pair holds a stored value first
 * and a shown label second. The capsule is selected when the current appearance equals that value.
 * Clicking saves the value in the repository, then requests a preference sync.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import tech.cyrinix.app.core.designsystem.CyriNixFilterCapsule
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

private class SubtitleAppearanceItem(
    private val items: List<Pair<String, String>>,
    private val viewModel: CyriNixAppViewModel,
    private val subtitleAppearance: State<String>,
) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        CyriNixFilterCapsule(
            title = items[index].second,
            selected = subtitleAppearance.value == items[index].first,
            onClick = { viewModel.repository.setSubtitleAppearance(items[index].first); viewModel.syncPreferencesToBackend() },
        )
    }
}
