/*
 * Shows a lazy-list section header whose text is the given title prefixed with "All".
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import tech.cyrinix.app.core.designsystem.SectionHeaderRow

@Composable
internal fun LazyItemScope.CatalogAllHeader(
    title: String,
) {
    SectionHeaderRow(title = "All $title")
}
