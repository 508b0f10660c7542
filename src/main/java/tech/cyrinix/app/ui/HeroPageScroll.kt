/*
 * Suspends the calling coroutine while the pager animates to page idx.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToHeroPage(pagerState: PagerState, idx: Int) {
    pagerState.animateScrollToPage(idx)
}
