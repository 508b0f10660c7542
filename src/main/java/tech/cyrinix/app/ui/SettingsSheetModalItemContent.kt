/*
 * Builds the playback-preferences card of a settings list as content for one lazy list item. Each
 * preference is a row of selectable capsules. A capsule is highlighted when its stored key equals
 * the value read from the matching injected State. Clicking a capsule writes that key through the
 * view model's repository and then calls syncPreferencesToBackend; audio mode instead goes through
 * model.setAudioMode. Because the states are read through .value inside the composable lambda, any
 * change to them recomposes the card and moves the highlight without extra wiring.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.cyrinix.app.core.designsystem.CyriNixFilterCapsule
import tech.cyrinix.app.core.designsystem.solidSurfaceCard
import tech.cyrinix.app.core.models.AudioMode
import tech.cyrinix.app.core.models.ContinueWatchingEntry
import tech.cyrinix.app.core.models.MediaContentType
import tech.cyrinix.app.core.providers.StreamProviderEngine
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

/**
 * The State parameters are read here and never written; the model is the only path for changes, so
 * the displayed selection follows whatever the model's states later report.
 */
class SettingsSheetModalItemContent(
    private val model: CyriNixAppViewModel,
    private val preferredSubtitleLanguage: State<String>,
    private val subtitleAppearance: State<String>,
    private val preferredServer: State<String>,
    private val preferredQuality: State<String>,
    private val preferredAudio: State<AudioMode>,
    private val defaultSubtitleEnabled: State<Boolean>,
    private val subtitleSize: State<String>,
    private val continueWatching: State<List<ContinueWatchingEntry>>,
) {
    /**
     * Held as a property typed as a LazyItemScope extension lambda so a lazy list can take it
     * directly as an item's content.
     */
    val invoke: @Composable LazyItemScope.() -> Unit = {
        // Playback Preferences Section
        Column(
            modifier = Modifier.fillMaxWidth()
                .solidSurfaceCard(14.dp)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Streaming Quality, Audio & Subtitles", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 15.sp)

            Text("Preferred Stream Quality", color = Color.White.copy(alpha = 0.65f), fontSize = 12.sp)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Selection is an exact, case-sensitive string comparison, so a stored quality
                // that matches none of these four values leaves every capsule unselected.
                for (q in listOf("4K", "1080p", "720p", "Auto")) {
                    CyriNixFilterCapsule(
                        title = q,
                        selected = preferredQuality.value == q,
                        onClick = { model.repository.setPreferredQuality(q); model.syncPreferencesToBackend() },
                    )
                }
            }

            Text("Default Audio Mode", color = Color.White.copy(alpha = 0.65f), fontSize = 12.sp)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // One capsule is emitted per AudioMode constant, in declaration order. Equality
                // with the current state picks the single highlighted one.
                for (mode in AudioMode.entries) {
                    CyriNixFilterCapsule(
                        title = mode.label,
                        selected = mode == preferredAudio.value,
                        onClick = { model.setAudioMode(mode) },
                    )
                }
            }

            SettingsToggleRow(
                title = "Enable Subtitles by Default",
                description = "Automatically display closed captions when available",
                checked = defaultSubtitleEnabled.value,
                onCheckedChange = { model.repository.setDefaultSubtitleEnabled(it); model.syncPreferencesToBackend() },
            )

            Text("Preferred Subtitle Language", color = Color.White.copy(alpha = 0.65f), fontSize = 12.sp)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each pair holds the stored language code first and the display name second. Only
                // the code is compared and saved: tapping "Japanese" stores "ja".
                val langs = listOf("en" to "English", "es" to "Spanish", "ja" to "Japanese", "fr" to "French", "de" to "German")
                items(items = langs) { lang ->
                    CyriNixFilterCapsule(lang.second, selected = preferredSubtitleLanguage.value == lang.first, onClick = { model.repository.setPreferredSubtitleLanguage(lang.first); model.syncPreferencesToBackend() })
                }
            }

            Text("Subtitle Size", color = Color.White.copy(alpha = 0.65f), fontSize = 12.sp)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The stored sizes are lowercase and only the label is capitalised, so "medium" is
                // shown as "Medium" but saved and compared as "medium".
                for (sz in listOf("small", "medium", "large")) {
                    CyriNixFilterCapsule(
                        title = sz.replaceFirstChar { it.uppercase() },
                        selected = subtitleSize.value == sz,
                        onClick = { model.repository.setSubtitleSize(sz); model.syncPreferencesToBackend() },
                    )
                }
            }

            Text("Subtitle Background Style", color = Color.White.copy(alpha = 0.65f), fontSize = 12.sp)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // As with languages, the first element is the stored key and the second is the
                // label. For example, the key "none" appears to the user as "Outline".
                val appearances = listOf("none" to "Outline", "semitransparent" to "Semi-Transparent", "solid" to "Solid Box")
                items(items = appearances) { app ->
                    CyriNixFilterCapsule(app.second, selected = subtitleAppearance.value == app.first, onClick = { model.repository.setSubtitleAppearance(app.first); model.syncPreferencesToBackend() })
                }
            }

            Text("Preferred Primary Server", color = Color.White.copy(alpha = 0.65f), fontSize = 12.sp)
            // Only the first eight servers listed for movies are offered. When none are returned,
            // the row is skipped but its heading above still renders.
            val servers = StreamProviderEngine.servers(MediaContentType.MOVIE).take(8)
            if (servers.isNotEmpty()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The label combines alias and quality, for example "Alpha (1080p)", but
                    // selection and storage use server.id, so two servers sharing an alias stay
                    // distinct.
                    items(items = servers) { server ->
                        CyriNixFilterCapsule("${server.displayAlias} (${server.quality})", selected = preferredServer.value == server.id, onClick = { model.repository.setPreferredServer(server.id); model.syncPreferencesToBackend() })
                    }
                }
            }

            // Continue Watching Clear Button
            if (continueWatching.value.isNotEmpty()) {
                // Shown only while history has entries, with the count in the title, e.g. three
                // entries give "(3)". It is never marked selected. Clearing is followed by
                // synchronizeWithCloud rather than the preference sync used elsewhere.
                CyriNixFilterCapsule(
                    title = "Clear Continue Watching History (${continueWatching.value.size})",
                    selected = false,
                    onClick = { model.repository.clearAllContinueWatching(); model.synchronizeWithCloud() },
                )
            }
        }
    }
}
