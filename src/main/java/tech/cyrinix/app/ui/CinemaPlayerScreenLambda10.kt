package tech.cyrinix.app.ui

import androidx.compose.runtime.Composer
import tech.cyrinix.app.core.database.CyriNixRepository
import tech.cyrinix.app.core.models.PlaybackLaunchRequest

// Original file: CinemaPlayerScreen.kt
internal class CinemaPlayerScreenLambda10(
    private val playbackRequest: PlaybackLaunchRequest,
    private val selectedServers: List<LiveServer>,
    private val selectedSubtitleTracks: List<CinemaSubtitleTrack>,
    private val selectedQualityIndex: Int?,
    private val selectedSubtitleIndex: Int?,
    private val subtitleSelectionLabel: String?,
    private val subtitleNotice: String?,
    private val repository: CyriNixRepository,
    private val onQualitySelected: (Int?) -> Unit,
    private val onSubtitleSelected: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onSpeedSelected: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val default: Int,
): kotlin.jvm.functions.Function2<androidx.compose.runtime.Composer, kotlin.Int, kotlin.Unit> {
  /**
   * The changed, changed1 and default flags captured here go to cinemaPlayerOverlay unchanged,
   * together with the composer and p2. This wrapper adds no recomposition logic of its own, so all
   * skipping decisions stay in cinemaPlayerOverlay.
   */
  override fun invoke(p1: Composer, p2: Int) = cinemaPlayerOverlay(playbackRequest,selectedServers,selectedSubtitleTracks,selectedQualityIndex,selectedSubtitleIndex,subtitleSelectionLabel,subtitleNotice,repository,onQualitySelected,onSubtitleSelected,onSpeedSelected,changed,changed1,default,p1,p2)
}
