/*
 * Builds a catalog's hero carousel from the first catalog items, passing its fixed artwork maps,
 * playback flags and watchlist through unchanged. It wires play, watchlist and details callbacks
 * to the view model.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

internal class CatalogBrowserScreenHeroItem(
    val heroLogos: Map<Int, String?>,
    val heroTrailers: Map<Int, String?>,
    val isHeroMuted: Boolean,
    val autoplayTrailers: Boolean,
    val isOverlayOpen: Boolean,
    val watchlist: List<MediaItem>,
    val viewModel: CyriNixAppViewModel,
    val catalogItems: State<List<MediaItem>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Takes up to four items: a list of ten gives four, a list of two gives both, and an empty
        // list gives an empty carousel.
        val hero = catalogItems.value.take(4)
        // Always launches with the fixed arguments 1 and 1, whatever item is played.
        val play: (MediaItem) -> Unit = { item ->
            viewModel.launchCinemaPlayer(item, 1, 1)
        }
        val toggleWatchlist: (MediaItem) -> Unit = { item -> viewModel.toggleWatchlist(item) }
        val openDetails: (MediaItem) -> Unit = { item -> viewModel.openMediaDetails(item) }
        HeroCarouselShowcaseView(
            hero,
            heroLogos,
            heroTrailers,
            isHeroMuted,
            autoplayTrailers,
            isOverlayOpen,
            watchlist,
            play,
            toggleWatchlist,
            openDetails,
        )
    }
}
