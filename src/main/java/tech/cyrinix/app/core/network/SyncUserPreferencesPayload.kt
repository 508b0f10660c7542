/*
 * Holds a serializable set of user settings for playback, subtitles, trailers, theme, browsing and
 * per-category providers, stamped with an epoch-millisecond time. kotlinx.serialization generates
 * the encoder and decoder for the single data class.
 */
package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

/**
 * Every property except updatedAtEpochMs has a default, so callers must pass the timestamp.
 * Decoding input without that key fails with MissingFieldException, while other absent keys fall
 * back to the listed defaults, such as null for the three provider keys.
 */
@Serializable
data class SyncUserPreferencesPayload(
    val preferredQuality: String = "4K",
    val preferredAudioMode: String = "sub",
    val preferredAudioLanguage: String = "original",
    val preferredSubtitleLanguage: String = "en",
    val defaultSubtitleEnabled: Boolean = false,
    val subtitleSize: String = "medium",
    val subtitleAppearance: String = "semitransparent",
    val autoPlayNextEpisode: Boolean = true,
    val autoSkipIntro: Boolean = true,
    val autoplayTrailers: Boolean = true,
    val muteTrailersByDefault: Boolean = true,
    val rememberPlaybackPosition: Boolean = true,
    val continueWatchingBehavior: String = "always",
    val hardwareAcceleration: Boolean = true,
    val themePreference: String = "amoled",
    val amoledTrueBlack: Boolean = true,
    val uiAnimationsEnabled: Boolean = true,
    val preferredContentLanguage: String = "en",
    val preferredCategories: List<String> = listOf("movie", "tv", "anime"),
    val preferredGenres: List<String> = emptyList(),
    val posterDensity: String = "comfortable",
    val adultContentEnabled: Boolean = false,
    val preferredMovieProviderKey: String? = null,
    val preferredTvProviderKey: String? = null,
    val preferredAnimeProviderKey: String? = null,
    val updatedAtEpochMs: Long
)
