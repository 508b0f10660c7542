package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import tech.cyrinix.app.core.designsystem.CyriNixFilterCapsule
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

// Item content for the content-language list: one capsule per (code, display) pair.
fun preferredLanguageItem(
    items: List<Pair<String, String>>,
    appViewModel: CyriNixAppViewModel,
    preferredContentLanguage: State<String>
): @Composable LazyItemScope.(Int) -> Unit = { idx ->
    val (code, display) = items[idx]
    val isSelected = preferredContentLanguage.value == code
    CyriNixFilterCapsule(
        title = display,
        selected = isSelected,
        onClick = remember(appViewModel, code) { SetContentLanguageAction(appViewModel, code) }
    )
}
