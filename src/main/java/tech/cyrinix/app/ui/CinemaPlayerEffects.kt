/*
 * Adapts seven player UI states into the function shape a Compose DisposableEffect expects, so the
 * effect body can be passed as one object. Each invocation forwards the states unchanged, in
 * constructor order, plus the scope, to bindPlayerEffects.
 */
package tech.cyrinix.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import tech.cyrinix.app.playback.NativePlaybackError

/**
 * State handles are kept rather than plain values, so whatever reads them sees current values at
 * effect time, not the values from construction.
 */
internal class CinemaPlayerEffects(
    private val isInPictureInPictureMode: State<Boolean>,
    private val showSubtitleSelectorSheet: State<Boolean>,
    private val isControlsVisible: State<Boolean>,
    private val showServerSelectorSheet: State<Boolean>,
    private val playbackError: State<NativePlaybackError?>,
    private val availableServerCount: State<Int>,
    private val isPreparing: State<Boolean>,
): (DisposableEffectScope) -> DisposableEffectResult {
  override fun invoke(scope: DisposableEffectScope) = bindPlayerEffects(isInPictureInPictureMode,showSubtitleSelectorSheet,isControlsVisible,showServerSelectorSheet,playbackError,availableServerCount,isPreparing,scope)
}
