/*
 * Renders one settings card with three preference controls: a horizontally scrolling row of
 * metadata languages, a two-option grid density row and a mature-content toggle. Each control
 * reads its current value from a State handed in, so reading .value here makes the card recompose
 * when that value changes. Every selection follows the same order: write the new value through
 * viewModel.repository, then call viewModel.syncPreferencesToBackend().
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.cyrinix.app.core.designsystem.CyriNixFilterCapsule
import tech.cyrinix.app.core.designsystem.solidSurfaceCard
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

/**
 * Settings sheet card for the preferred metadata language, the catalog grid density
 * and the mature content toggle.
 */
class SettingsSheetLanguageDensityItem(
    private val preferredContentLanguageState: State<String>,
    private val viewModel: CyriNixAppViewModel,
    private val posterDensityState: State<String>,
    private val isAdultVerifiedState: State<Boolean>,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    Column(
      modifier = Modifier.fillMaxWidth().solidSurfaceCard(14.dp).padding(14.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      Text(
        text = "Content & Discovery Preferences",
        color = Color.White,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
      )
      Text(
        text = "Preferred Metadata Language",
        color = Color.White.copy(alpha = 0.65f),
        fontSize = 12.sp,
      )
      LazyRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        // First element is the stored code and second is the display label; selection compares the
        // stored code to each option's code, so a stored value outside this list, such as "pt",
        // leaves no capsule marked.
        val langs: List<Pair<String, String>> =
          listOf(
            "en" to "English",
            "es" to "Spanish",
            "ja" to "Japanese",
            "fr" to "French",
            "de" to "German",
          )
        // Each pair is destructured into code and label; on click the code is written locally
        // before the sync call, so the sync runs after the change is stored.
        items(langs) { (code, label) ->
          CyriNixFilterCapsule(
            label,
            preferredContentLanguageState.value == code,
            onClick = {
              viewModel.repository.setPreferredContentLanguage(code)
              viewModel.syncPreferencesToBackend()
            },
          )
        }
      }
      Text(
        text = "Catalog Grid Density",
        color = Color.White.copy(alpha = 0.65f),
        fontSize = 12.sp,
      )
      Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        // Same code-to-label pattern as the languages, laid out in a plain Row rather than a lazy
        // one; a stored value of "compact" marks the second capsule and "comfortable" the first.
        val densityOptions: List<Pair<String, String>> = listOf("comfortable" to "Comfortable", "compact" to "Compact")
        for ((id, label) in densityOptions) {
          CyriNixFilterCapsule(
            label,
            posterDensityState.value == id,
            onClick = {
              viewModel.repository.setPosterDensity(id)
              viewModel.syncPreferencesToBackend()
            },
          )
        }
      }
      // The toggle receives the current flag and a callback with the new Boolean; like the other
      // controls, it stores the value before asking for a backend sync.
      SettingsToggleRow(
        "18+ Mature Content Catalog",
        "Include adult titles in search results",
        isAdultVerifiedState.value,
        { verified: Boolean ->
          viewModel.repository.setAdultVerified(verified)
          viewModel.syncPreferencesToBackend()
        },
      )
    }
  }
}
