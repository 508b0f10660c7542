/*
 * Holds composable lambdas, each stored once as an object property, so screens can pass the same
 * instances as list content: loading skeletons, a section header, a thin divider and a close icon.
 * All but the close icon take LazyItemScope as receiver, so they can be handed directly to
 * lazy-list item blocks.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import tech.cyrinix.app.core.designsystem.CatalogGridSkeletonView
import tech.cyrinix.app.core.designsystem.HomeHeroSkeletonView
import tech.cyrinix.app.core.designsystem.SectionHeaderRow

/**
 * Shared composable lambdas used by the main app screens.
 */
internal object ComposableSingletonsCyriNixApp {
  val homeHeroSkeleton: @Composable LazyItemScope.() -> Unit = {
    HomeHeroSkeletonView()
  }

  /**
   * The 86.dp spacer sits above the skeleton grid, which is called with 9 here against 6 in
   * gridSkeleton.
   */
  val catalogSkeleton: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(86.dp))
    CatalogGridSkeletonView(9)
  }

  // Thin vertical divider
  val thinDivider: @Composable LazyItemScope.() -> Unit = {
    Box(modifier = Modifier.width(1.dp).height(18.dp).background(Color.White.copy(alpha = 0.14f)))
  }

  val trendingSearchesHeader: @Composable LazyItemScope.() -> Unit = {
    SectionHeaderRow("Trending Searches")
  }

  val gridSkeleton: @Composable LazyItemScope.() -> Unit = {
    CatalogGridSkeletonView(6)
  }

  /**
   * Has no LazyItemScope receiver, so it fits ordinary content slots outside lazy lists.
   */
  val closeAnnouncementIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close, contentDescription = "Close announcement", tint = Color.White)
  }
}
