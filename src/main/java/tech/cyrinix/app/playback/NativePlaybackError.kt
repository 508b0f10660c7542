package tech.cyrinix.app.playback

/**
 * A stream that failed to load in the player surface, with the text the player shows for it.
 */
data class NativePlaybackError(val message: String)
