/*
 * Renders a horizontal row of capsules, one per HomeFeedFilter entry, highlighting the entry equal
 * to selectedFilter and sending taps to onSelectFilter. The caller owns selection state: this
 * class only reads it and passes the tapped filter back.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import tech.cyrinix.app.core.designsystem.CyriNixFilterCapsule
import tech.cyrinix.app.core.models.HomeFeedFilter

internal class FilterRowItem(
    private val selectedFilter: HomeFeedFilter,
    private val onSelectFilter: (HomeFeedFilter) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Entries appear in enum declaration order. The capsule shows rawValue, while the test
            // tag uses the lowercased constant name, so a constant FOO_BAR would get
            // home_filter_foo_bar.
            items(HomeFeedFilter.entries) { filter ->
                CyriNixFilterCapsule(
                    title = filter.rawValue,
                    selected = filter == selectedFilter,
                    onClick = { onSelectFilter(filter) },
                    modifier = Modifier.testTag("home_filter_${filter.name.lowercase()}"),
                )
            }
        }
    }
}
