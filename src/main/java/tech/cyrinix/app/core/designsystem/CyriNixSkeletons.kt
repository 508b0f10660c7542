/*
 * Placeholder blocks shaped like the views that replace them. Every rounded block uses
 * skeletonBlock's elevated-surface fill with 10 dp corners. The hero placeholder is a plain
 * rectangle.
 */
package tech.cyrinix.app.core.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Plain placeholder blocks shown while content loads; they have the shapes of what replaces them.

private fun Modifier.skeletonBlock(): Modifier =
    background(CyriNixColors.SurfaceElevated, RoundedCornerShape(10.dp))

/**
 * A flat, full-width block 460 dp tall with square corners.
 */
@Composable
fun HomeHeroSkeletonView() {
    Box(modifier = Modifier.fillMaxWidth().height(460.dp).background(CyriNixColors.Surface))
}

/** [count] poster blocks, three to a row. */
@Composable
fun CatalogGridSkeletonView(count: Int) {
    // The 20 dp side padding and 14 dp gaps set where the blocks fall. For example, count 7 makes
    // rows of 3, 3 and 1. A count of 0 or less draws nothing.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        (0 until count).chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // Each block has weight 1 and a 2:3 ratio, so a full row splits its width into
                // three equal posters.
                row.forEach { Box(modifier = Modifier.weight(1f).aspectRatio(2f / 3f).skeletonBlock()) }
                // Weighted spacers fill the rest of a short last row, so its blocks keep the width
                // of one column instead of stretching.
                repeat(3 - row.size) { Spacer(modifier = Modifier.weight(1f)) }
            }
        }
    }
}

/** [count] episode rows: a still block beside two text lines. */
@Composable
fun EpisodeListSkeletonView(count: Int) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Each row is drawn the same way, and no block changes with its index.
        repeat(count) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The still block is a fixed 112 × 64 dp, whatever the screen width.
                Box(modifier = Modifier.size(112.dp, 64.dp).skeletonBlock())
                // The text column takes all the width the still block leaves.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The two lines take 60% and 40% of that width, so the second line looks
                    // shorter.
                    Box(modifier = Modifier.fillMaxWidth(0.6f).height(12.dp).skeletonBlock())
                    Box(modifier = Modifier.fillMaxWidth(0.4f).height(10.dp).skeletonBlock())
                }
            }
        }
    }
}
