/*
 * Wraps one audio mode, together with the repository, engine and two shared flags, in a callback
 * object; calling it hands them all to CinemaPlayerAudioActions.onAudioModeSelected.
 */
package tech.cyrinix.app.ui

import androidx.compose.runtime.MutableState
import tech.cyrinix.app.core.database.CyriNixRepository
import tech.cyrinix.app.core.models.AudioMode
import tech.cyrinix.app.core.playback.CinemaPlayerEngine

/**
 * Because it implements () -> Unit, an instance can be passed anywhere a no-argument click
 * callback is expected.
 */
internal class AudioModeItem(
    private val audioMode: AudioMode,
    private val repository: CyriNixRepository,
    private val engine: CinemaPlayerEngine,
    private val isEnhanced: MutableState<Boolean>,
    private val isAutoNight: MutableState<Boolean>,
) : () -> Unit {

    override operator fun invoke() {
        CinemaPlayerAudioActions.onAudioModeSelected(
            mode = audioMode,
            repository = repository,
            engine = engine,
            isEnhanced = isEnhanced,
            isAutoNight = isAutoNight,
        )
    }
}
