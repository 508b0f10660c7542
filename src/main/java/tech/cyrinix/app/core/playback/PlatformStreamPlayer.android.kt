/*
 * Shows a playback session or a decorative trailer inside Compose, each backed by a native Android
 * view. PlatformStreamPlayerSurface reads PlaybackSessionState and either drives a Media3
 * ExoPlayer shown in a PlayerView, or loads the stream into a WebView, directly or inside a
 * wrapper iframe page. Both paths report readiness through onStreamLoaded and failures through
 * onProviderError. HeroInlineTrailerSurface builds a page around the YouTube IFrame API, hides the
 * player chrome with the CSS constant, and hears back from the page through a JavaScript bridge.
 * Each surface keeps its view or player in remembered state, so a lifecycle observer can pause,
 * resume and finally release or destroy it. A page is reloaded only when a composed key string
 * changes; otherwise mute and pause are pushed into the running player by script.
 */
package tech.cyrinix.app.core.playback

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/**
 * The trailer WebView sends this desktop Linux browser user-agent string in place of the WebView
 * default.
 */
private const val DESKTOP_CHROME_USER_AGENT =
    "Mozilla/5.0 (X11; Linux x86_64) " +
        "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"

/**
 * Spliced into the trailer page's style block. The first rule hides the embedded player's
 * overlays, controls, titles, end screens and play, pause and seek buttons, matched by class, id
 * and aria-label. The other rules stretch the page, the player containers and the video element to
 * fill the frame on black, with pointer events off. object-fit: cover crops the video to fill the
 * frame.
 */
private const val CYRINIX_CLEAN_YOUTUBE_TRAILER_CSS = """
    .ytp-chrome-top, .ytp-chrome-bottom, .ytp-chrome-controls,
    .ytp-gradient-top, .ytp-gradient-bottom, .ytp-watermark,
    .ytp-pause-overlay, .ytp-pause-overlay-container,
    .ytp-cued-thumbnail-overlay, .ytp-cued-thumbnail-overlay-image,
    .ytp-touch-controls, .ytp-bezel, .ytp-bezel-text-wrapper, .ytp-bezel-icon,
    .ytp-large-play-button, .ytp-large-play-button-bg,
    .ytp-spinner, .ytp-paid-content-overlay, .ytp-ce-element,
    .ytp-cards-teaser, .ytp-endscreen-content, .html5-endscreen,
    .ytp-impression-link, .ytp-title, .ytp-title-text, .ytp-title-channel,
    .ytp-youtube-button, .ytp-CopyVideoUrl, .ytp-contextmenu,
    #player-control-overlay, .player-controls-content, .player-controls-background,
    .player-control-overlay, .ytm-custom-control, .ytp-AutonavEndscreen,
    [aria-label="Pause"], [aria-label="Play"],
    [aria-label="Previous video"], [aria-label="Next video"], [aria-label="Seek back"], [aria-label="Seek forward"] {
        display: none !important;
        opacity: 0 !important;
        visibility: hidden !important;
        pointer-events: none !important;
    }
    html, body, #player, #movie_player, .html5-video-player, .html5-video-container {
        width: 100% !important;
        height: 100% !important;
        margin: 0 !important;
        padding: 0 !important;
        position: relative !important;
        overflow: hidden !important;
        background: #000000 !important;
        pointer-events: none !important;
    }
    video.html5-main-video {
        width: 100% !important;
        height: 100% !important;
        left: 0 !important;
        top: 0 !important;
        object-fit: cover !important;
        pointer-events: none !important;
    }
"""

/**
 * Picks the engine from state.engineType: the native branch uses one ExoPlayer per context, and
 * the other branch uses a WebView. onStreamLoaded can fire more than once per stream: the native
 * branch fires it on each entry to STATE_READY, and the WebView branch on each page finish that
 * did not fail.
 */
@Composable
fun PlatformStreamPlayerSurface(
    state: PlaybackSessionState,
    onStreamLoaded: () -> Unit,
    onProviderError: () -> Unit,
    modifier: Modifier
) {
    val context = LocalContext.current
    // If the context is not a LifecycleOwner, owner is null; the ?. calls then make both adding
    // and removing the observer no-ops, and no lifecycle pausing happens.
    val owner = context as? LifecycleOwner
    val activeStreamUrl = state.activeStreamUrl

    if (state.engineType == PlaybackEngineType.NATIVE_EXOPLAYER_OR_AVPLAYER) {
        // Keyed on context, so a new context builds a new player. The effect below is keyed on the
        // player, so it releases the old one. With playWhenReady set, playback starts as soon as
        // prepare has buffered enough.
        val exoPlayer = remember(context) {
            ExoPlayer.Builder(context).build().apply {
                playWhenReady = true
            }
        }

        // ON_PAUSE and ON_STOP both pause the player. ON_RESUME plays only when state.isPlaying is
        // true, so a session that was not playing stays paused after the app returns.
        DisposableEffect(owner, exoPlayer) {
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> exoPlayer.pause()
                    Lifecycle.Event.ON_RESUME -> if (state.isPlaying) exoPlayer.play()
                    else -> Unit
                }
            }
            // The observer is removed before release in onDispose, so no lifecycle event reaches a
            // released player.
            owner?.lifecycle?.addObserver(observer)
            onDispose {
                owner?.lifecycle?.removeObserver(observer)
                // The player leaves with the surface, so playback and audio stop on close.
                exoPlayer.release()
            }
        }

        // Keyed on player, URL and speed. A change to any of them disposes the old listener and
        // reruns the whole block: it sets the media item again, prepares it and seeks. A speed
        // change alone therefore also reloads the stream from state.positionSeconds.
        DisposableEffect(exoPlayer, activeStreamUrl, state.playbackSpeed) {
            val listener = object : Player.Listener {
                // The player re-enters STATE_READY after each seek or rebuffer, so this callback
                // is not limited to the first load.
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_READY) {
                        onStreamLoaded()
                    }
                }

                // Every player error is passed on as a provider error; no retry is attempted here.
                override fun onPlayerError(error: PlaybackException) {
                    onProviderError()
                }
            }
            // The listener is attached before prepare, so the READY transition of this load is not
            // missed.
            exoPlayer.addListener(listener)
            // setMediaItem replaces whatever item the player held, so the previous stream stops.
            exoPlayer.setMediaItem(MediaItem.fromUri(activeStreamUrl))
            exoPlayer.setPlaybackSpeed(state.playbackSpeed)
            exoPlayer.prepare()
            // Resume from the saved position unless it is near the start.
            if (state.positionSeconds > 5.0) {
                // seekTo takes milliseconds: 12.5 seconds becomes 12500 ms. A saved position of
                // exactly 5.0 seconds or less starts from zero.
                exoPlayer.seekTo((state.positionSeconds * 1_000L).toLong())
            }
            // Only the listener is removed here; the player's release belongs to the lifecycle
            // effect above.
            onDispose {
                exoPlayer.removeListener(listener)
            }
        }

        // The factory runs once per view and enables the built-in playback controls. update
        // reattaches exoPlayer, so the view follows a player rebuilt after a context change.
        AndroidView(
            factory = { viewContext ->
                PlayerView(viewContext).apply {
                    player = exoPlayer
                    useController = true
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
            },
            update = { view ->
                view.player = exoPlayer
            },
            modifier = modifier
        )
    } else {
        // Holds the WebView made by the factory, so the lifecycle effect can reach it. It stays
        // null until the factory has run, and the ?. calls skip it until then.
        val webViewHolder = remember { mutableStateOf<WebView?>(null) }

        // Keyed on owner only. Unlike the native branch, ON_STOP is not handled here; only pause
        // and resume are forwarded to the WebView.
        DisposableEffect(owner) {
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_PAUSE -> webViewHolder.value?.onPause()
                    Lifecycle.Event.ON_RESUME -> webViewHolder.value?.onResume()
                    else -> Unit
                }
            }
            owner?.lifecycle?.addObserver(observer)
            onDispose {
                owner?.lifecycle?.removeObserver(observer)
                // The WebView is destroyed when this effect is disposed, after its observer has
                // been removed.
                webViewHolder.value?.destroy()
            }
        }

        AndroidView(
            factory = { viewContext ->
                WebView(viewContext).apply {
                    // Published before the rest of setup, so the lifecycle effect can reach the
                    // view as soon as it exists.
                    webViewHolder.value = this
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // The area stays black rather than the default white until the page paints.
                    setBackgroundColor(Color.BLACK)
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // Media in the page may start without a tap.
                    settings.mediaPlaybackRequiresUserGesture = false
                    // With multiple windows off, a page that asks for a new window does not get
                    // one, and popups cannot be opened by script.
                    settings.javaScriptCanOpenWindowsAutomatically = false
                    settings.setSupportMultipleWindows(false)
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                    // A mobile browser user-agent string replaces the WebView default.
                    settings.userAgentString =
                        "Mozilla/5.0 (Linux; Android 15; Pixel 9 Pro) AppleWebKit/537.36 " +
                            "(KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"
                    webChromeClient = object : WebChromeClient() {}
                    webViewClient = object : WebViewClient() {
                        // Set by a failed main-frame load, whose error page also finishes loading.
                        private var mainFrameFailed = false

                        // Each new navigation clears the flag, so an earlier failure does not
                        // suppress the success report of the next load.
                        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                            super.onPageStarted(view, url, favicon)
                            mainFrameFailed = false
                        }

                        override fun onPageFinished(view: WebView?, url: String?) {
                            super.onPageFinished(view, url)
                            // Fires for main-frame loads, but not as a success after a failed
                            // one. In iframe mode it reports when the wrapper page finishes, which
                            // can precede the embedded player's own load.
                            if (!mainFrameFailed) onStreamLoaded()
                        }

                        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                            // Only a failed main-frame load fails the server; sub-resources may fail alone.
                            if (request?.isForMainFrame == true) {
                                mainFrameFailed = true
                                // Only main-frame failures reach the caller, and once per failed
                                // navigation.
                                onProviderError()
                            }
                        }
                    }
                }
            },
            update = { view ->
                // Reload only when the stream, embed mode or reload token changes.
                val loadKey = "${state.activeStreamUrl}|${state.embedMode}|${state.reloadToken}"
                if (view.tag != loadKey) {
                    // The key is kept in the view's tag, so it lives as long as the view does. It
                    // is written before loading, so a recomposition during the load does not start
                    // the load again. A change of reloadToken, say from 3 to 4, reloads the same
                    // URL.
                    view.tag = loadKey
                    
                    // Use the stream's own origin as referer when it can be parsed.
                    var referer = "https://vidfast.vc/"
                    try {
                        val uri = Uri.parse(state.activeStreamUrl)
                        if (!uri.scheme.isNullOrBlank() && !uri.host.isNullOrBlank()) {
                            referer = "${uri.scheme}://${uri.host}/"
                        }
                    } catch (_: Throwable) {
                    }

                    // DIRECT loads the stream as the top page and sends the referer as a request
                    // header. Any other mode wraps the stream in an iframe.
                    if (state.embedMode == StreamEmbedMode.DIRECT) {
                        view.loadUrl(
                            state.activeStreamUrl,
                            mapOf("Referer" to referer)
                        )
                    } else {
                        // & is replaced first, so the & in the entities added after it is not
                        // escaped again. For example a?x=1&y="2" becomes
                        // a?x=1&amp;y=&quot;2&quot;, which keeps the URL inside the quoted src
                        // attribute.
                        val safeStreamUrl = state.activeStreamUrl
                            .replace("&", "&amp;")
                            .replace("\"", "&quot;")
                            .replace("<", "&lt;")
                            .replace(">", "&gt;")
                        // A black full-screen wrapper whose only child is the iframe. The iframe
                        // is allowed autoplay, fullscreen, picture-in-picture and encrypted media.
                        // Both the meta tag and referrerpolicy limit the referer sent for it to an
                        // origin.
                        val html = """
                            <!DOCTYPE html>
                            <html>
                            <head>
                            <meta charset="utf-8">
                            <meta name="viewport" content="width=device-width,initial-scale=1.0,maximum-scale=1.0,user-scalable=no">
                            <meta name="referrer" content="origin">
                            <style>*{margin:0;padding:0;box-sizing:border-box;background:#000}html,body,iframe{width:100%;height:100%;border:0;overflow:hidden;display:block;background:#000}</style>
                            </head>
                            <body>
                            <iframe src="$safeStreamUrl" allowfullscreen allow="autoplay; fullscreen; picture-in-picture; encrypted-media" referrerpolicy="origin"></iframe>
                            </body>
                            </html>
                        """.trimIndent()
                        
                        // Using the referer as the base URL gives the wrapper page that origin, so
                        // the iframe request carries it as its referer under the origin policy.
                        // The null history URL leaves no separate history entry URL.
                        view.loadDataWithBaseURL(
                            referer,
                            html,
                            "text/html",
                            "UTF-8",
                            null
                        )
                    }
                }
            },
            modifier = modifier
        )
    }
}

/**
 * Receives the trailer page's state strings: 'playing' calls onPlaying, 'stopped' calls onStopped.
 */
private class CyriNixTrailerJsBridge(
    private val onPlaying: () -> Unit,
    private val onStopped: () -> Unit
) {
    /**
     * Only methods with this annotation are callable from page script. They run on a WebView
     * background thread rather than the main thread, so onPlaying and onStopped run there too.
     */
    @JavascriptInterface
    fun onState(state: String) {
        // The when has no else branch, so any other string is ignored.
        when (state) {
            "playing" -> onPlaying()
            "stopped" -> onStopped()
        }
    }
}

/**
 * Plays a looping trailer that takes no input. The page is built once per key of sanitized video
 * id, zoom scale and reloadToken. Later changes to muted or paused reach the loaded player through
 * evaluateJavascript and do not reload the page. onPlaying fires once for each stretch of playback
 * the page sees, and onStopped fires on pause or error.
 */
@Composable
fun HeroInlineTrailerSurface(
    youtubeKey: String,
    muted: Boolean,
    paused: Boolean = false,
    zoomed: Boolean = true,
    reloadToken: Int = 0,
    onPlaying: () -> Unit = {},
    onStopped: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val owner = context as? LifecycleOwner
    // The bridge is created once in the factory; these wrappers let it call the lambdas from the
    // latest composition rather than those from the first.
    val latestOnPlaying by rememberUpdatedState(onPlaying)
    val latestOnStopped by rememberUpdatedState(onStopped)
    // Holds the WebView for the lifecycle effect; it is null until the factory runs.
    val webViewState = remember { mutableStateOf<WebView?>(null) }
    // Starts empty, and a load key always contains two '|' characters, so the first update always
    // loads the page.
    val loadedKeyState = remember { mutableStateOf("") }
    // The mute and pause values the page was last given, so update sends a script only when the
    // caller's value differs from them.
    val appliedMuteState = remember { mutableStateOf(muted) }
    val appliedPauseState = remember { mutableStateOf(paused) }

    // Keyed on the owner alone: the WebView outlives a change of youtubeKey, and update loads the
    // new trailer into it, so it is destroyed only when the surface leaves.
    DisposableEffect(owner) {
        // The scripts check that window.ytPlayer and the method exist and catch all errors, so
        // they do nothing before the player is built.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // The YouTube player is paused by script before WebView.onPause, so the trailer
                // itself stops and does not depend on the WebView pausing its processing.
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> {
                    webViewState.value?.evaluateJavascript(
                        "try { if (window.ytPlayer && window.ytPlayer.pauseVideo) { window.ytPlayer.pauseVideo(); } } catch(e) {}",
                        null
                    )
                    webViewState.value?.onPause()
                }
                // After resuming the WebView, playback restarts only when the last applied paused
                // value is false; a trailer paused by the caller stays paused.
                Lifecycle.Event.ON_RESUME -> {
                    webViewState.value?.onResume()
                    if (!appliedPauseState.value) {
                        webViewState.value?.evaluateJavascript(
                            "try { if (window.ytPlayer && window.ytPlayer.playVideo) { window.ytPlayer.playVideo(); } } catch(e) {}",
                            null
                        )
                    }
                }
                else -> Unit
            }
        }
        owner?.lifecycle?.addObserver(observer)
        onDispose {
            owner?.lifecycle?.removeObserver(observer)
            webViewState.value?.destroy()
        }
    }

    AndroidView(
        factory = { viewContext ->
            WebView(viewContext).apply {
                webViewState.value = this
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                setBackgroundColor(Color.BLACK)
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                // Together with the touch listener and the page's pointer-events: none, the view
                // takes no taps or focus, so nothing reaches the embedded player.
                isClickable = false
                isFocusable = false
                // The trailer is decorative; swallow all touches.
                setOnTouchListener { _, _ -> true }
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.mediaPlaybackRequiresUserGesture = false
                settings.javaScriptCanOpenWindowsAutomatically = false
                settings.setSupportMultipleWindows(false)
                // Without a wide viewport or overview mode, the page is laid out at the view's own
                // width, so the vw and vh units in the page match the view.
                settings.useWideViewPort = false
                settings.loadWithOverviewMode = false
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                settings.userAgentString = DESKTOP_CHROME_USER_AGENT
                webChromeClient = object : WebChromeClient() {}
                // A plain WebViewClient makes the WebView handle navigations itself instead of
                // handing them to another app.
                webViewClient = object : WebViewClient() {}
                // The name must match window.CyriNixTrailerBridge in the page script. It
                // receives the strings 'playing' and 'stopped'.
                addJavascriptInterface(
                    CyriNixTrailerJsBridge(
                        onPlaying = { latestOnPlaying() },
                        onStopped = { latestOnStopped() }
                    ),
                    "CyriNixTrailerBridge"
                )
            }
        },
        update = { webView ->
            val modeScale = if (zoomed) "1.22" else "1.12"
            val safeYoutubeKey = youtubeKey.replace(Regex("[^A-Za-z0-9_-]"), "")
            val loadKey = "$safeYoutubeKey|$modeScale|$reloadToken"
            if (loadedKeyState.value != loadKey) {
                // modeScale is 1.22 when zoomed, else 1.12. safeYoutubeKey keeps only letters,
                // digits, _ and -, so it fits inside the quoted JavaScript and the key: ab'c<1>
                // becomes abc1. Key abc1|1.22|0 therefore reloads on any change of id, zoom or
                // token.
                loadedKeyState.value = loadKey
                // The first-load mute and pause values are built into the page's playerVars and
                // onReady, so the applied states are reset to match and no extra script is sent
                // for them.
                appliedMuteState.value = muted
                appliedPauseState.value = paused
                // The shell keeps a 16:9 box that covers the view: for a 400x300 view, the width
                // is max(400, 533.3) and the height is max(300, 225), giving 533.3 by 300. It is
                // then centred with translate and enlarged by modeScale, so the edges fall outside
                // the clipped body. The first script reports zero touch points, before the player
                // API loads.
                val embedHtml = """
                    <!DOCTYPE html>
                    <html>
                    <head>
                    <meta charset="utf-8">
                    <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no">
                    <style>
                      * { margin: 0; padding: 0; box-sizing: border-box; user-select: none; -webkit-user-select: none; }
                      html, body {
                        width: 100%;
                        height: 100%;
                        overflow: hidden;
                        background: #000000;
                        pointer-events: none;
                      }
                      .video-shell {
                        position: absolute;
                        top: 50%;
                        left: 50%;
                        width: max(100vw, 177.78vh);
                        height: max(100vh, 56.25vw);
                        min-width: 177.78vh;
                        min-height: 56.25vw;
                        transform: translate(-50%, -50%) scale($modeScale);
                        transform-origin: center center;
                        pointer-events: none;
                        overflow: hidden;
                        background: #000000;
                      }
                      iframe, #yt-hero-player {
                        width: 100% !important;
                        height: 100% !important;
                        border: 0 !important;
                        pointer-events: none !important;
                        display: block;
                      }
                      $CYRINIX_CLEAN_YOUTUBE_TRAILER_CSS
                    </style>
                    </head>
                    <body>
                      <div class="video-shell">
                        <div id="yt-hero-player"></div>
                      </div>
                      <script>
                        try {
                          Object.defineProperty(navigator, 'maxTouchPoints', { get: function() { return 0; }, configurable: true });
                        } catch (e) {}
                      </script>
                      <script src="https://www.youtube.com/iframe_api"></script>
                      <script>
                        var ytPlayer = null;
                        var loopTimer = null;
                        var notifiedPlaying = false;
                        function notifyPlayingOnce() {
                          if (!notifiedPlaying) {
                            notifiedPlaying = true;
                            try { window.CyriNixTrailerBridge.onState('playing'); } catch(err) {}
                          }
                        }
                        function onYouTubeIframeAPIReady() {
                          ytPlayer = new YT.Player('yt-hero-player', {
                            width: '100%',
                            height: '100%',
                            host: 'https://www.youtube-nocookie.com',
                            videoId: '$safeYoutubeKey',
                            playerVars: {
                              autoplay: 1,
                              mute: ${if (muted) 1 else 0},
                              controls: 0,
                              showinfo: 0,
                              rel: 0,
                              playsinline: 1,
                              enablejsapi: 1,
                              modestbranding: 1,
                              iv_load_policy: 3,
                              disablekb: 1,
                              fs: 0,
                              cc_load_policy: 0,
                              origin: 'https://www.youtube-nocookie.com'
                            },
                            events: {
                              onReady: function(e) {
                                try {
                                  var iframe = e.target.getIframe ? e.target.getIframe() : null;
                                  if (iframe) {
                                    iframe.setAttribute('allow', 'autoplay; encrypted-media; picture-in-picture');
                                  }
                                  if (${if (muted) 1 else 0} === 1) {
                                    e.target.mute();
                                  } else {
                                    e.target.unMute();
                                    e.target.setVolume(100);
                                  }
                                  if (${if (paused) "true" else "false"}) {
                                    e.target.pauseVideo();
                                  } else {
                                    e.target.playVideo();
                                  }
                                  if (loopTimer) clearInterval(loopTimer);
                                  loopTimer = setInterval(function() {
                                    try {
                                      if (!ytPlayer || !ytPlayer.getDuration || !ytPlayer.getCurrentTime) return;
                                      var dur = ytPlayer.getDuration();
                                      var cur = ytPlayer.getCurrentTime();
                                      if (cur > 0.08 && ytPlayer.getPlayerState && ytPlayer.getPlayerState() === 1) {
                                        notifyPlayingOnce();
                                      }
                                      if (dur > 4 && cur >= dur - 1.4) {
                                        ytPlayer.seekTo(0, true);
                                        ytPlayer.playVideo();
                                      }
                                    } catch(err) {}
                                  }, 350);
                                } catch(err) {}
                              },
                              onStateChange: function(e) {
                                if (e.data === 1) {
                                  notifyPlayingOnce();
                                } else if (e.data === 0) {
                                  try {
                                    e.target.seekTo(0, true);
                                    e.target.playVideo();
                                  } catch(err) {}
                                } else if (e.data === 2) {
                                  notifiedPlaying = false;
                                  try { window.CyriNixTrailerBridge.onState('stopped'); } catch(err) {}
                                }
                              },
                              onError: function() {
                                notifiedPlaying = false;
                                try { window.CyriNixTrailerBridge.onState('stopped'); } catch(err) {}
                              }
                            }
                          });
                        }
                      </script>
                    </body>
                    </html>
                """.trimIndent()
                // With the nocookie origin as the base URL, the page has the same origin as its
                // origin playerVar. Once loaded, the API calls onYouTubeIframeAPIReady. onReady
                // applies mute and pause and starts a 350 ms timer. The timer reports 'playing'
                // once, when the state is 1 and the time is past 0.08 s. For videos longer than 4
                // s it restarts 1.4 s before the end, at 58.6 s of 60. State 0 also restarts;
                // state 2 and errors clear the once-flag and report 'stopped'.
                webView.loadDataWithBaseURL(
                    "https://www.youtube-nocookie.com",
                    embedHtml,
                    "text/html",
                    "UTF-8",
                    null
                )
            } else {
                // Same video already loaded: only sync mute and pause through the player API.
                if (appliedMuteState.value != muted) {
                    // Unmuting also sets the volume to 100 and calls playVideo.
                    appliedMuteState.value = muted
                    val script = if (muted) {
                        "try { if (window.ytPlayer && window.ytPlayer.mute) { window.ytPlayer.mute(); } } catch(e) {}"
                    } else {
                        "try { if (window.ytPlayer && window.ytPlayer.unMute) { window.ytPlayer.unMute(); window.ytPlayer.setVolume(100); window.ytPlayer.playVideo(); } } catch(e) {}"
                    }
                    // evaluateJavascript must be called on the UI thread, which is where
                    // AndroidView runs update.
                    webView.evaluateJavascript(script, null)
                }
                // Mute is synced before pause. When both change at once, to unmuted and paused,
                // the playVideo sent by the unmute is followed by pauseVideo, and the trailer ends
                // paused.
                if (appliedPauseState.value != paused) {
                    appliedPauseState.value = paused
                    val script = if (paused) {
                        "try { if (window.ytPlayer && window.ytPlayer.pauseVideo) { window.ytPlayer.pauseVideo(); } } catch(e) {}"
                    } else {
                        "try { if (window.ytPlayer && window.ytPlayer.playVideo) { window.ytPlayer.playVideo(); } } catch(e) {}"
                    }
                    webView.evaluateJavascript(script, null)
                }
            }
        },
        modifier = modifier
    )
}
