package tech.cyrinix.app.ui

import androidx.compose.runtime.Composable
import tech.cyrinix.app.core.models.MediaItem

/**
 * Holds one row's values and callbacks so the row can be passed as a parameterless composable.
 * invoke forwards them unchanged, so field order must match HeroPageDot.
 */
internal class HeroPageDotContent(
    val item: MediaItem,
    val name: String,
    val index: Int,
    val caption: String,
    val isFirst: Boolean,
    val isLast: Boolean,
    val isSelected: Boolean,
    val isEnabled: Boolean,
    val onSelect: (MediaItem) -> Unit,
    val onLongPress: () -> Unit,
    val onFocus: () -> Unit,
    val onDismiss: () -> Unit,
    val width: Int,
    val height: Int,
    val padding: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        HeroPageDot(item, name, index, caption, isFirst, isLast, isSelected, isEnabled, onSelect, onLongPress, onFocus, onDismiss, width, height, padding)
    }
}
