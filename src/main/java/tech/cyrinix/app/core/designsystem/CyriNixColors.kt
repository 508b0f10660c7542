/*
 * Fixed dark-theme palette of Compose Color values, grouped into surfaces, accents, text and
 * strokes.
 */
package tech.cyrinix.app.core.designsystem

import androidx.compose.ui.graphics.Color

object CyriNixColors {
    // ── Backgrounds / Surfaces ────────────────────────────────────────────────
    val Obsidian        = Color(0xFF000000)   // pure black
    val Surface         = Color(0xFF121215)
    val SurfaceElevated = Color(0xFF1C1C21)
    /**
     * Compose reads these literals as ARGB, so the byte after 0x is alpha: 0xFF is opaque, and
     * lower values let the content underneath show through.
     */
    val GlassBase       = Color(0xC7141418)   // translucent dark

    // ── Accent Colors ─────────────────────────────────────────────────────────
    val Red     = Color(0xFFE50914)
    val Ruby    = Color(0xFFFF1F3D)
    val Emerald = Color(0xFF2ED573)
    val Gold    = Color(0xFFFFB800)
    val AppleBlue = Color(0xFF0A84FF)
    val Violet  = Color(0xFF8B5CF6)

    // ── Text ──────────────────────────────────────────────────────────────────
    val TextPrimary   = Color(0xFFFFFFFF)  // white
    /**
     * Text shades keep a white RGB and vary only alpha, so they dim relative to whatever
     * background they sit on.
     */
    val TextSecondary = Color(0xB8FFFFFF)  // white 72%
    val TextMuted     = Color(0x8CFFFFFF)  // white 55%

    // ── Strokes / Borders ─────────────────────────────────────────────────────
    val SpecularStroke = Color(0x2EFFFFFF)  // 18% white
    /**
     * Fainter than SpecularStroke, with alpha 0x18 against 0x2E.
     */
    val SubtleStroke   = Color(0x18FFFFFF)  // ~10% white
}
