/*
 * Wraps a bare stream URL in a one-server playback session and renders it with the platform player
 * surface. The provider engine's first movie server is used as a template, with its URL replaced
 * by the caller's. The surface's load and error callbacks are turned into the caller's simpler
 * onReady and onError.
 */
package tech.cyrinix.app.core.playback

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.core.models.StreamServer
import tech.cyrinix.app.core.providers.StreamProviderEngine

@Composable
fun NativeCinemaViewport(
    key: String,
    streamUrl: String,
    playbackMode: StreamPlaybackMode,
    onReady: () -> Unit,
    onError: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Wraps a bare stream URL in a one-server session so the platform player can render it.
    val compatibilityState = MediaItem(
        id = 1,
        title = "Stream",
        mediaType = "movie",
    ).let { media ->
        val server = StreamProviderEngine.movieServers.first().copy(urlTemplate = streamUrl)
        // Requires StreamProviderEngine.movieServers to be non-empty, because first() throws on an
        // empty list. The reloadToken comes from key.hashCode(), so passing a new key gives a new
        // token. Two keys with equal hashes give the same token.
        PlaybackSessionState(
            media = media,
            selectedServer = server,
            availableServers = listOf(server),
            embedMode = if (playbackMode == StreamPlaybackMode.EMBED_WEBVIEW) StreamEmbedMode.EMBED else StreamEmbedMode.DIRECT,
            reloadToken = key.hashCode(),
        )
    }
    // Any provider error the surface reports is reduced to one fixed message, so the surface's own
    // error detail never reaches onError.
    PlatformStreamPlayerSurface(
        state = compatibilityState,
        modifier = modifier,
        onStreamLoaded = onReady,
        onProviderError = { onError("Mirror failed to load stream.") },
    )
}
