package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import tech.cyrinix.app.core.designsystem.EpisodeListSkeletonView

/**
 * Shared composable list-item lambdas used by the media detail sheet.
 */
internal object ComposableSingletonsMediaDetailSheet {
  // Episode list loading placeholder
  val episodeListPlaceholder: @Composable LazyItemScope.() -> Unit = {
    EpisodeListSkeletonView(4)
  }
}
