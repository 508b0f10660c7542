package tech.cyrinix.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import tech.cyrinix.app.core.models.SeasonSummary
import tech.cyrinix.app.core.playback.CinemaPlayerEngine

/**
 * Content of the season `DropdownMenu` in `CinemaPlayerScreen`. Renders one
 * `DropdownMenuItem` per known season. Selecting an item closes the menu,
 * clears the trailer marker, pins the new season/episode, forwards to the
 * season callback, and kicks the engine into loading episode 1 of that season.
 */
@Composable
internal fun ColumnScope.SeasonDropdownContent(
    availableSeasons: List<SeasonSummary>,
    currentSeason: MutableIntState,
    currentEpisode: MutableIntState,
    onSelectSeason: (seasonNumber: Int) -> Unit,
    engine: CinemaPlayerEngine,
    showSeasonMenu: MutableState<Boolean>,
    isPlayingTrailer: MutableState<Boolean>,
) {
    // An empty availableSeasons renders an empty menu. Each click always restarts at episode 1.
    // The local season and episode state is written before onSelectSeason and engine.changeEpisode
    // run, so anything reading currentSeason or currentEpisode during those calls already sees the
    // new selection.
    availableSeasons.forEach { season ->
        DropdownMenuItem(
            text = {
                Text("Season ${season.seasonNumber}")
            },
            onClick = {
                showSeasonMenu.value = false
                isPlayingTrailer.value = false
                currentSeason.intValue = season.seasonNumber
                currentEpisode.intValue = 1
                onSelectSeason(season.seasonNumber)
                engine.changeEpisode(season.seasonNumber, 1)
            },
        )
    }
}
