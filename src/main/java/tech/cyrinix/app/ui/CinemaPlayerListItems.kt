/*
 * Holds every input the player's lazy list content needs. When invoked with a LazyListScope, it
 * passes them in constructor order to cinemaPlayerListItems to emit the items. The sheet, menu,
 * selection and error holders are MutableState, so the builder can change them, while session
 * state stays read-only. Keeping holders instead of values lets the emitted items read the latest
 * values.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import tech.cyrinix.app.core.database.CyriNixRepository
import tech.cyrinix.app.core.models.PlaybackLaunchRequest
import tech.cyrinix.app.core.playback.CinemaPlayerEngine
import tech.cyrinix.app.core.playback.CinemaPlayerSessionState
import tech.cyrinix.app.playback.NativePlaybackError

/**
 * providerLabel may be null; nothing here substitutes a default, so null reaches the builder
 * unchanged.
 */
internal class CinemaPlayerListItems(
    private val providerLabel: String?,
    private val request: PlaybackLaunchRequest,
    private val isControlsVisible: MutableState<Boolean>,
    private val sessionState: State<CinemaPlayerSessionState>,
    private val engine: CinemaPlayerEngine,
    private val repository: CyriNixRepository,
    private val showServerSelectorSheet: MutableState<Boolean>,
    private val showSubtitleSelectorSheet: MutableState<Boolean>,
    private val showQualityMenu: MutableState<Boolean>,
    private val showSpeedMenu: MutableState<Boolean>,
    private val selectedSubtitleIndex: MutableState<Int?>,
    private val selectedServerIndex: MutableIntState,
    private val playbackError: MutableState<NativePlaybackError?>,
): (LazyListScope) -> Unit {
  override fun invoke(scope: LazyListScope) = cinemaPlayerListItems(providerLabel,request,isControlsVisible,sessionState,engine,repository,showServerSelectorSheet,showSubtitleSelectorSheet,showQualityMenu,showSpeedMenu,selectedSubtitleIndex,selectedServerIndex,playbackError,scope)
}
