/*
 * Names the two stream embed modes, each with a display label.
 */
package tech.cyrinix.app.core.playback

enum class StreamEmbedMode(val label: String) {
    DIRECT("Direct"),
    EMBED("Embed")
}
