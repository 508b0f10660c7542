/*
 * Renders the theme settings card for one lazy list item: a heading, three theme-mode capsules and
 * two toggle rows. Selected and checked states are read from the passed State values, so the card
 * recomposes when those values change. Every control writes its new value through the view model's
 * repository first and then calls syncPreferencesToBackend.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.cyrinix.app.core.designsystem.solidSurfaceCard
import tech.cyrinix.app.core.designsystem.CyriNixFilterCapsule
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

/**
 * The receiver is LazyItemScope, so this can only be called from inside a lazy list item's
 * content.
 */
@Composable
internal fun LazyItemScope.ThemeSettingsContent(
    themePreference: State<String>,
    amoledTrueBlack: State<Boolean>,
    uiAnimationsEnabled: State<Boolean>,
    appViewModel: CyriNixAppViewModel
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .solidSurfaceCard(14.dp)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Theme & Visual Presentation",
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )

        Text("Theme Mode", color = Color.White.copy(alpha = 0.65f), fontSize = 12.sp)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each pair is (stored theme value, label); a capsule is selected only when
            // themePreference equals its stored value exactly.
            listOf(
                "amoled" to "AMOLED Pitch Black",
                "dark" to "Cinema Dark",
                "system" to "System"
            ).forEach { (themeMode, themeDisplay) ->
                val isSelected = themePreference.value == themeMode
                // Picking a mode also sets the true-black flag, true only for "amoled", so
                // choosing "dark" or "system" turns the AMOLED toggle off before syncing.
                CyriNixFilterCapsule(
                    title = themeDisplay,
                    selected = isSelected,
                    onClick = { 
                        appViewModel.repository.setThemePreference(themeMode)
                        appViewModel.repository.setAmoledTrueBlack(themeMode == "amoled")
                        appViewModel.syncPreferencesToBackend()
                    }
                )
            }
        }

        // This toggle changes only the true-black flag and leaves themePreference as it is; for
        // example, with "dark" selected, turning it on keeps dark mode with the flag set.
        SettingsToggleRow(
            title = "AMOLED True-Black Contrast",
            description = "Use pure #000000 surfaces for OLED power efficiency",
            checked = amoledTrueBlack.value,
            onCheckedChange = { 
                appViewModel.repository.setAmoledTrueBlack(it)
                appViewModel.syncPreferencesToBackend()
            }
        )

        // The new checked value goes straight to the repository before the sync call.
        SettingsToggleRow(
            title = "Motion & Transitions",
            description = "Enable smooth poster spring animations and crossfades",
            checked = uiAnimationsEnabled.value,
            onCheckedChange = { 
                appViewModel.repository.setUiAnimationsEnabled(it)
                appViewModel.syncPreferencesToBackend()
            }
        )
    }
}
