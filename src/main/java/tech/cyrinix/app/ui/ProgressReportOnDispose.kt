package tech.cyrinix.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/**
 * Reports the latest playback progress when the player effect is disposed.
 */
class ProgressReportOnDispose(
    private val latestHasServers: State<Boolean>,
    private val latestOnProgress: State<(Int, Int, String, Double, Long) -> Unit>,
    private val latestSeason: State<Int>,
    private val latestEpisode: State<Int>,
    private val latestServerName: State<String>,
    private val latestElapsed: State<Double>,
    private val latestDuration: State<Long>,
) : DisposableEffectResult {
    /**
     * Each State is read at dispose time, so the reported values are the latest ones, not those at
     * construction.
     */
    override fun dispose() {
        // Progress is only reported once servers were available.
        if (latestHasServers.value) {
            // Elapsed time is floored at 120.0. For example, 45.0 is reported as 120.0, while
            // 300.5 passes unchanged.
            latestOnProgress.value(
                latestSeason.value,
                latestEpisode.value,
                latestServerName.value,
                latestElapsed.value.coerceAtLeast(120.0),
                latestDuration.value,
            )
        }
    }
}
