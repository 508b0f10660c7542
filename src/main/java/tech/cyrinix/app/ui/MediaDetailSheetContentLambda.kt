package tech.cyrinix.app.ui

import androidx.compose.runtime.Composer
import tech.cyrinix.app.core.models.CastMember
import tech.cyrinix.app.core.models.MediaDetailBundle
import tech.cyrinix.app.core.models.MediaItem

/**
 * Holds every argument of mediaDetailSheetContent so the same call can be repeated later with
 * identical values. changed, changed1 and default pass through untouched.
 */
class MediaDetailSheetContentLambda(
    val item: MediaItem,
    val bundle: MediaDetailBundle?,
    val title: String,
    val count: Int,
    val cast: List<CastMember>,
    val isFavorite: Boolean,
    val overview: String,
    val isWatched: Boolean,
    val onPlay: () -> Unit,
    val onAction: (String, Boolean) -> Unit,
    val onShare: () -> Unit,
    val onBack: () -> Unit,
    val onFavorite: () -> Unit,
    val onTrailer: () -> Unit,
    val onSelectRecommendation: (MediaItem) -> Unit,
    val onSelectCastMember: (CastMember) -> Unit,
    val changed: Int,
    val changed1: Int,
    val default: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Argument order must match mediaDetailSheetContent exactly. Neighbours such as onShare,
     * onBack and onFavorite share a type, so a swap still compiles.
     */
    override fun invoke(composer: Composer, int: Int) {
        mediaDetailSheetContent(item, bundle, title, count, cast, isFavorite, overview, isWatched, onPlay, onAction, onShare, onBack, onFavorite, onTrailer, onSelectRecommendation, onSelectCastMember, changed, changed1, default, composer, int)
    }
}
