/*
 * Draws the bold section title that sits above the rows of a screen.
 */
package tech.cyrinix.app.core.designsystem

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Bold section title, inset to line up with the rows below it. */
@Composable
fun SectionHeaderRow(title: String) {
    // The title is as wide as the screen and inset 20 dp, the same side padding the skeleton grid
    // and episode list use.
    Text(
        text = title,
        color = CyriNixColors.TextPrimary,
        fontSize = 19.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
    )
}
