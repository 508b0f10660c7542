package tech.cyrinix.app.core.playback

/**
 * How the player shows a resolved stream: sessions start in NATIVE_HLS_MP4; EMBED_WEBVIEW wraps
 * the stream in an iframe page.
 */
enum class StreamPlaybackMode {
    NATIVE_HLS_MP4,
    EMBED_WEBVIEW
}
