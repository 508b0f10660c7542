/*
 * Renders one stream server as a filter capsule labelled with its display alias and quality, such
 * as "Alpha (1080p)". Clicking saves the server's name as the preferred server, then asks the view
 * model to sync preferences.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import tech.cyrinix.app.core.designsystem.CyriNixFilterCapsule
import tech.cyrinix.app.core.models.StreamServer
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

private class PreferredServerItem(
    private val items: List<StreamServer>,
    private val viewModel: CyriNixAppViewModel,
    private val preferredServer: State<String>,
) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        CyriNixFilterCapsule(
            title = "${items[index].displayAlias} (${items[index].quality})",
            selected = preferredServer.value.let { pref -> items[index].name == pref || items[index].displayAlias == pref },
            onClick = { viewModel.repository.setPreferredServer(items[index].name); viewModel.syncPreferencesToBackend() },
        )
    }
}
