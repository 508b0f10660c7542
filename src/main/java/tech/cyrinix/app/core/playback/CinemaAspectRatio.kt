/*
 * Two display aspect ratios, each with a label and width-to-height value.
 */
package tech.cyrinix.app.core.playback

enum class CinemaAspectRatio(val label: String, val ratio: Float) {
    FIT_16_9("16:9 Fit", 16f / 9f),
    SCOPE_21_9("21:9 Scope", 21f / 9f)
}
