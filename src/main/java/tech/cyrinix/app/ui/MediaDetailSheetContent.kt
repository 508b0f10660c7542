package tech.cyrinix.app.ui

import androidx.compose.runtime.Composable
import tech.cyrinix.app.core.models.CastMember
import tech.cyrinix.app.core.models.MediaDetailBundle
import tech.cyrinix.app.core.models.MediaItem

/**
 * Holds the arguments of the detail sheet content so the same call can be repeated later with
 * identical values. Title, overview and cast come from item and bundle inside the sheet.
 */
class MediaDetailSheetContent(
    val item: MediaItem,
    val bundle: MediaDetailBundle?,
    val title: String,
    val selectedSeason: Int,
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
) : @Composable () -> Unit {
    /**
     * Arguments are named, so neighbours such as onShare, onBack and onFavorite, which share a
     * type, cannot swap silently.
     */
    @Composable
    override fun invoke() {
        MediaDetailSheet(
            item = item,
            bundle = bundle,
            selectedSeason = selectedSeason,
            episodes = bundle?.episodes.orEmpty(),
            isLoading = bundle == null,
            isSaved = isFavorite,
            onDismiss = onBack,
            onPlay = { _, _ -> onPlay() },
            onToggleWatchlist = onFavorite,
            onRemindMe = {},
            onShare = onShare,
            onSelectSeason = {},
            onSelectRecommendation = onSelectRecommendation,
        )
    }
}
