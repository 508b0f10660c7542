/*
 * Renders a full-width centered footer button that asks the view model to load more catalog
 * entries for one tab. A single shared loading flag drives the whole item. While the flag is true,
 * the press modifier gets enabled set to false, a small spinner appears, and the label changes to
 * a loading message.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import tech.cyrinix.app.core.designsystem.liquidGlass
import tech.cyrinix.app.core.designsystem.pressableScale
import tech.cyrinix.app.core.models.CyriNixTab
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

// Footer item of the catalog list that requests the next page for the tab.
internal class LoadMoreItem(
    private val viewModel: CyriNixAppViewModel,
    private val tab: CyriNixTab,
    private val isLoading: State<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Box(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), contentAlignment = Alignment.Center) {
            // Reading isLoading.value here during composition means a change to the flag
            // recomposes this box and re-evaluates enabled.
            val enabled = !isLoading.value
            // The lambda captures tab, so each footer instance only requests more entries for its
            // own tab, always passing false as the second argument.
            val onLoadMore = { viewModel.loadCatalog(tab, false) }
            // Locale.ROOT keeps the lowercasing independent of the device language, so a tab named
            // SERIES always yields the test tag load_more_series.
            val tabKey = tab.name.lowercase(Locale.ROOT)
            // Modifier order matters here: the press handler wraps the glass surface, and the
            // padding after liquidGlass insets the spinner and label inside that surface.
            Row(
                modifier = Modifier
                    .pressableScale(enabled = enabled, onClick = onLoadMore)
                    .liquidGlass(20.dp, 0.08f, 0.16f)
                    .padding(horizontal = 28.dp, vertical = 12.dp)
                    .testTag("load_more_" + tabKey),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (isLoading.value) {
                    // The spinner is drawn only while loading and sits 8.dp before the label
                    // because of spacedBy.
                    CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                }
                Text(
                    text = if (isLoading.value) "Loading..." else "Load More Titles",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
