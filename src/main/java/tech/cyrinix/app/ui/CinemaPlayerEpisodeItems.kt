/*
 * Bundles episode entries, engine, repository and player states into an object matching a
 * LazyListScope content lambda. Invoking it hands everything, with the scope last, to
 * buildPlayerItems, which emits the items.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import tech.cyrinix.app.core.database.CyriNixRepository
import tech.cyrinix.app.core.models.MediaContent
import tech.cyrinix.app.core.playback.CinemaPlayerEngine
import tech.cyrinix.app.core.playback.CinemaPlayerSessionState

/**
 * Only isControlsVisible is mutable here; the session state is passed read-only.
 */
internal class CinemaPlayerEpisodeItems(
    private val entries: List<MediaContent>,
    private val engine: CinemaPlayerEngine,
    private val repository: CyriNixRepository,
    private val isControlsVisible: MutableState<Boolean>,
    private val sessionState: State<CinemaPlayerSessionState>,
): (LazyListScope) -> Unit {
  override fun invoke(scope: LazyListScope) = buildPlayerItems(entries,engine,repository,isControlsVisible,sessionState,scope)
}
