/*
 * Lists the two playback engine kinds that callers can choose between.
 */
package tech.cyrinix.app.core.playback

enum class PlaybackEngineType {
    NATIVE_EXOPLAYER_OR_AVPLAYER,
    AD_SHIELDED_STREAM_CONTAINER,
}
