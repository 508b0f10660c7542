package tech.cyrinix.app.core.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage

/** Remote image cropped to fill; a plain elevated-surface block shows while loading, on error or with no url. */
@Composable
fun CyriNixMediaImage(url: String?, contentDescription: String?, modifier: Modifier = Modifier) {
    val placeholder = ColorPainter(CyriNixColors.SurfaceElevated)
    AsyncImage(
        model = url,
        contentDescription = contentDescription,
        modifier = modifier,
        placeholder = placeholder,
        error = placeholder,
        fallback = placeholder,
        contentScale = ContentScale.Crop,
    )
}
