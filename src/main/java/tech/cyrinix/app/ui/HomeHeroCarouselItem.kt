/*
 * Bundles the hero carousel's inputs into a lazy-list item. These are the active heroes, the
 * Int-keyed logo and trailer maps, the mute, autoplay and overlay flags, and the watchlist. When
 * invoked, it hands them all to HeroCarouselShowcaseView.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import tech.cyrinix.app.core.models.MediaItem

internal class HomeHeroCarouselItem(
    private val activeHeroes: List<MediaItem>, 
    private val heroLogos: Map<Int, String?>, 
    private val heroTrailers: Map<Int, String?>, 
    private val isHeroMuted: Boolean, 
    private val autoplayTrailers: Boolean, 
    private val isOverlayOpen: Boolean, 
    private val watchlist: List<MediaItem>, 
    private val onPlayMedia: (MediaItem, Int, Int) -> Unit, 
    private val onToggleWatchlist: (MediaItem) -> Unit, 
    private val onOpenDetails: (MediaItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // isHeroMuted is passed as the view's isGlobalMuted flag.
        HeroCarouselShowcaseView(
            heroes = activeHeroes,
            heroLogos = heroLogos,
            heroTrailers = heroTrailers,
            isGlobalMuted = isHeroMuted,
            autoplayTrailers = autoplayTrailers,
            isOverlayOpen = isOverlayOpen,
            watchlist = watchlist,
            onPlayMedia = { onPlayMedia(it, 1, 1) },
            onToggleWatchlist = onToggleWatchlist,
            onOpenDetails = onOpenDetails
        )
    }
}
