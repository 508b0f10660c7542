/*
 * Wraps the cinema overlay's arguments in an object that is itself a composable function, so a
 * caller can build it with its values and invoke it in place. Invoking it calls
 * cinemaPlayerOverlay with every captured value unchanged.
 */
package tech.cyrinix.app.ui

import androidx.compose.runtime.Composable
import tech.cyrinix.app.core.database.CyriNixRepository
import tech.cyrinix.app.core.models.PlaybackLaunchRequest

/**
 * The values are fixed at construction, so current state shows only if the caller builds a new
 * instance on each recomposition.
 */
internal class CinemaPlayerOverlayContent(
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
): @Composable () -> Unit {
  /**
   * This wrapper adds no recomposition logic of its own, so all skipping decisions stay in
   * cinemaPlayerOverlay.
   */
  @Composable
  override fun invoke() = cinemaPlayerOverlay(playbackRequest,selectedServers,selectedSubtitleTracks,selectedQualityIndex,selectedSubtitleIndex,subtitleSelectionLabel,subtitleNotice,repository,onQualitySelected,onSubtitleSelected,onSpeedSelected)
}
