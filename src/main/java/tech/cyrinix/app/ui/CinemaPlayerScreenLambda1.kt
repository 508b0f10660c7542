package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import tech.cyrinix.app.core.database.CyriNixRepository

internal class CinemaPlayerScreenLambda1(
    private val entries: List<tech.cyrinix.app.core.models.MediaContent>,
    private val engine: tech.cyrinix.app.core.playback.CinemaPlayerEngine,
    private val repository: CyriNixRepository,
    private val isControlsVisible: MutableState<Boolean>,
    private val sessionState: State<tech.cyrinix.app.core.playback.CinemaPlayerSessionState>,
): kotlin.jvm.functions.Function1<androidx.compose.foundation.lazy.LazyListScope, kotlin.Unit> {
  /**
   * Passes the state holders themselves, not their values, so buildPlayerItems reads current
   * visibility and session. The entries list stays as it was at construction.
   */
  override fun invoke(p1: LazyListScope) = buildPlayerItems(entries,engine,repository,isControlsVisible,sessionState,p1)
}
