/*
 * Shows a live video stream inside Compose by hosting a WebView that runs a generated Media Source
 * Extensions player fed over a WebSocket. The factory builds the WebView once and configures it.
 * It registers the bridge built from onPlaying and onFatalError under the name AndroidBridge, then
 * loads the page from mseHtml. Update reloads that page only when wsUrl differs from the URL kept
 * in the view's tag. Two remembered single-slot arrays carry the WebView and the chrome client
 * from the factory to onDispose, which asks the page to close its stream and then tears the
 * WebView down.
 */
package ru.norveza.client.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

private const val TAG = "VD-Go2RTC"

/**
 * Walks the ContextWrapper chain through baseContext and returns the first Activity it meets. The
 * result is null when the chain ends at a context that is not a wrapper, for example when starting
 * from an Application context.
 */
private fun findActivity(context: Context): Activity? {
    var current = context
    while (current is ContextWrapper) {
        if (current is Activity) {
            return current
        }

        current = current.baseContext
    }

    return null
}

@Composable
fun Go2RtcMsePlayer(
    wsUrl: String,
    modifier: Modifier = Modifier,
    onPlaying: () -> Unit = {},
    onFatalError: (String) -> Unit = {}
) {
    // remember keeps the same array across recompositions, so the WebView made in the factory is
    // still reachable in onDispose, and writing into the array does not trigger recomposition.
    val webViewHolder = remember { arrayOfNulls<WebView>(1) }
    // The chrome client is kept the same way so that onDispose can call its dispose before the
    // WebView is destroyed.
    val fullscreenChromeClientHolder = remember { arrayOfNulls<FullscreenChromeClient>(1) }

    AndroidView(
        modifier = modifier,
        factory = { context ->
            val bridge = LiveJsBridge(
                onPlaying = onPlaying,
                onFatalError = onFatalError
            )
            val fullscreenChromeClient = FullscreenChromeClient(findActivity(context))

            WebView(context).also { webView ->
                webViewHolder[0] = webView
                fullscreenChromeClientHolder[0] = fullscreenChromeClient
                // The tag records the URL the current page was built from; update compares against
                // it, so recomposing with the same wsUrl does not restart the stream.
                webView.tag = wsUrl

                // Opaque black matches the page's black body and video background while the page
                // is still loading.
                webView.setBackgroundColor(0xFF000000.toInt())
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                // With a WebViewClient set, navigations stay inside this WebView instead of being
                // handed to another app.
                webView.webViewClient = WebViewClient()
                // The chrome client receives the Activity found from the context, which is null
                // when the chain holds none.
                webView.webChromeClient = fullscreenChromeClient

                webView.settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    // Lets the page's video.play() calls start without a tap; the script also sets
                    // the video muted before each play attempt.
                    mediaPlaybackRequiresUserGesture = false
                    cacheMode = WebSettings.LOAD_NO_CACHE
                    allowFileAccess = false
                    allowContentAccess = false
                    // The page's origin is https, and under this mode the WebView refuses insecure
                    // http subresources on it.
                    mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                }

                // Added before the load below, since a JavaScript interface only appears to pages
                // loaded after it is registered. The page calls onPlaying, onError and onDebug on
                // it and wraps every call in try/catch.
                webView.addJavascriptInterface(bridge, "AndroidBridge")
                // The base URL gives the inline page an https origin instead of a data: or blank
                // one.
                webView.loadDataWithBaseURL(
                    "https://player-host.example/",
                    mseHtml(wsUrl),
                    "text/html",
                    "UTF-8",
                    null
                )
            }
        },
        update = { webView ->
            if (webView.tag != wsUrl) {
                // A new URL replaces the whole page in the same WebView, and the new page opens
                // its own WebSocket and MediaSource; the old page's __vdClose is not called on
                // this path.
                webView.tag = wsUrl
                webView.loadDataWithBaseURL(
                    "https://player-host.example/",
                    mseHtml(wsUrl),
                    "text/html",
                    "UTF-8",
                    null
                )
            }
        }
    )

    // Keyed on nothing, so the WebView is destroyed only when the player leaves composition. A URL
    // change reloads the same WebView through update.
    DisposableEffect(Unit) {
        // Teardown order: the chrome client is disposed and cleared first, then the page is asked
        // to close its stream, and only then is the WebView emptied and destroyed.
        onDispose {
            fullscreenChromeClientHolder[0]?.dispose()
            fullscreenChromeClientHolder[0] = null

            webViewHolder[0]?.let { webView ->
                runCatching {
                    // The guard makes this a no-op when the script returned before defining
                    // __vdClose, such as when MediaSource or WebSocket is missing. runCatching
                    // keeps an exception here from skipping the steps below.
                    webView.evaluateJavascript("window.__vdClose && window.__vdClose();", null)
                }

                webView.stopLoading()
                // Loading a blank page drops the player document before the bridge is removed.
                webView.loadUrl("about:blank")
                webView.removeJavascriptInterface("AndroidBridge")
                webView.clearHistory()
                // destroy comes last because the WebView must not be used after it.
                webView.destroy()
            }

            // Clearing the slot leaves no reference to the destroyed view.
            webViewHolder[0] = null
        }
    }
}

private fun jsString(value: String): String {
    return buildString {
        append('"')

        for (char in value) {
            when (char) {
                '\\' -> append("\\\\")
                '"' -> append("\\\"")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '<' -> append("\\u003C")
                '>' -> append("\\u003E")
                '&' -> append("\\u0026")
                else -> append(char)
            }
        }

        append('"')
    }
}

/**
 * Builds the player page. Once both the WebSocket and the MediaSource are open, whichever opens
 * last calls requestMse. It sends {type:'mse'} with the comma-joined codecs that
 * MediaSource.isTypeSupported accepts. A text reply of type mse carries the MIME type for
 * createSourceBuffer, and a reply of type error is fatal. Binary frames are queued, and pump
 * appends them one at a time because a SourceBuffer cannot take an append while updating; each
 * updateend, after trimming, pulls the next.
 */
private fun mseHtml(wsUrl: String): String {
    // The escaped URL becomes the page's const url. fail reports only the first error through
    // AndroidBridge.onError. A 15 s timer, a socket close before playback, and socket,
    // MediaSource, SourceBuffer or video errors all reach it. The first playing event reports
    // onPlaying once and clears the timer, and __vdClose stops the timer, socket and media.
    val wsUrlJson = jsString(wsUrl)

    // On each updateend the page seeks to the live edge, where liveStart is max(first, end − 5)
    // and the target is end − 0.15. It seeks when currentTime is outside that window or more than
    // 1.5 s behind, so with end 50 and currentTime 48 it jumps to 49.85. It plays at 1.10 speed
    // while more than 0.8 s behind. When the buffer spans over 12 s it removes all but the last 6:
    // 100–113 becomes 107–113, and the remove's own updateend resumes appending.
    return """
<!doctype html>
<html>
<head>
<meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no">
<style>
html,body{margin:0;padding:0;background:#000;width:100%;height:100%;overflow:hidden}
video{display:block;width:100%;height:100%;object-fit:contain;background:#000}
</style>
</head>
<body>
<video id="video" autoplay muted playsinline controls preload="auto"></video>
<script>
(() => {
  'use strict';

  const url = $wsUrlJson;
  const video = document.getElementById('video');

  const CODECS = [
    'avc1.640029',
    'avc1.64002A',
    'avc1.640033',
    'avc1.4D0028',
    'avc1.4D001F',
    'avc1.42E01E',
    'mp4a.40.2',
    'mp4a.40.5',
    'opus'
  ];

  let ws = null;
  let mediaSource = null;
  let sourceBuffer = null;
  let requestedMse = false;
  let playing = false;
  let fatal = false;
  let objectUrl = null;
  let mime = null;
  const queue = [];

  const debug = (message) => {
    console.log('[VD-LIVE] ' + message);
    try { AndroidBridge.onDebug(String(message)); } catch (_) {}
  };

  const fail = (message) => {
    if (fatal) return;
    fatal = true;
    console.error('[VD-LIVE] ' + message);
    try { AndroidBridge.onError(String(message || 'MSE LIVE error')); } catch (_) {}
  };

  const safePlay = () => {
    try {
      video.muted = true;
      const result = video.play();
      if (result && typeof result.catch === 'function') {
        result.catch((error) => {
          debug('video.play rejected: ' + error);
          try {
            video.muted = true;
            const retry = video.play();
            if (retry && typeof retry.catch === 'function') {
              retry.catch((e) => debug('video.play retry rejected: ' + e));
            }
          } catch (e) {
            debug('video.play retry exception: ' + e);
          }
        });
      }
    } catch (e) {
      debug('video.play exception: ' + e);
    }
  };

  const supportedCodecs = () => {
    return CODECS
      .filter((codec) => {
        try {
          return MediaSource.isTypeSupported('video/mp4; codecs="' + codec + '"');
        } catch (_) {
          return false;
        }
      })
      .join(',');
  };

  const requestMse = () => {
    if (requestedMse || !ws || ws.readyState !== WebSocket.OPEN) return;
    if (!mediaSource || mediaSource.readyState !== 'open') return;

    requestedMse = true;
    const codecs = supportedCodecs();
    debug('request MSE codecs=' + codecs);
    ws.send(JSON.stringify({type:'mse', value:codecs}));
  };

  const moveToLiveEdge = () => {
    if (!sourceBuffer || !sourceBuffer.buffered || sourceBuffer.buffered.length === 0) {
      return;
    }

    try {
      const first = sourceBuffer.buffered.start(0);
      const end = sourceBuffer.buffered.end(sourceBuffer.buffered.length - 1);
      const liveStart = Math.max(first, end - 5.0);
      const target = Math.max(first, end - 0.15);

      if (mediaSource && typeof mediaSource.setLiveSeekableRange === 'function') {
        try { mediaSource.setLiveSeekableRange(liveStart, end); } catch (_) {}
      }

      // LIVE fragments can have timestamps far from zero. If currentTime remains 0,
      // Chromium/WebView can have a valid buffer but still show a black frame.
      if (
        !Number.isFinite(video.currentTime) ||
        video.currentTime < liveStart ||
        video.currentTime > end ||
        (end - video.currentTime) > 1.5
      ) {
        video.currentTime = target;
        debug('seek live edge current=' + video.currentTime.toFixed(3) + ' end=' + end.toFixed(3));
      }

      const gap = end - video.currentTime;
      video.playbackRate = gap > 0.8 ? 1.10 : 1.0;
      safePlay();
    } catch (e) {
      debug('live edge error: ' + e);
    }
  };

  const pump = () => {
    if (!sourceBuffer || sourceBuffer.updating || queue.length === 0) return;

    const data = queue.shift();
    try {
      sourceBuffer.appendBuffer(data);
    } catch (e) {
      fail('appendBuffer: ' + e);
    }
  };

  const onUpdateEnd = () => {
    if (!sourceBuffer) return;

    moveToLiveEdge();

    // Keep only a short live window so WebView doesn't accumulate memory forever.
    if (!sourceBuffer.updating && sourceBuffer.buffered && sourceBuffer.buffered.length > 0) {
      try {
        const first = sourceBuffer.buffered.start(0);
        const end = sourceBuffer.buffered.end(sourceBuffer.buffered.length - 1);
        if ((end - first) > 12) {
          const removeTo = end - 6;
          if (removeTo > first) {
            sourceBuffer.remove(first, removeTo);
            return;
          }
        }
      } catch (e) {
        debug('buffer trim error: ' + e);
      }
    }

    pump();
  };

  const createSourceBuffer = (value) => {
    if (sourceBuffer) return;

    mime = value;
    debug('MSE MIME=' + mime);

    try {
      if (!MediaSource.isTypeSupported(mime)) {
        fail('WebView does not support ' + mime);
        return;
      }

      sourceBuffer = mediaSource.addSourceBuffer(mime);
      sourceBuffer.mode = 'segments';
      sourceBuffer.addEventListener('updateend', onUpdateEnd);
      sourceBuffer.addEventListener('error', () => fail('SourceBuffer error'));
      pump();
      safePlay();
    } catch (e) {
      fail('SourceBuffer create: ' + e);
    }
  };

  if (!('MediaSource' in window)) {
    fail('MediaSource is not supported by Android WebView');
    return;
  }

  if (!('WebSocket' in window)) {
    fail('WebSocket is not supported by Android WebView');
    return;
  }

  video.muted = true;
  video.autoplay = true;
  video.playsInline = true;
  video.preload = 'auto';

  video.addEventListener('playing', () => {
    if (playing) return;
    playing = true;
    debug('VIDEO PLAYING');
    try { AndroidBridge.onPlaying(); } catch (_) {}
  });

  video.addEventListener('loadedmetadata', () => {
    debug('loadedmetadata duration=' + video.duration);
    moveToLiveEdge();
    safePlay();
  });

  video.addEventListener('canplay', () => {
    debug('canplay readyState=' + video.readyState);
    moveToLiveEdge();
    safePlay();
  });

  video.addEventListener('waiting', () => {
    debug('waiting current=' + video.currentTime);
    moveToLiveEdge();
  });

  video.addEventListener('error', () => {
    const e = video.error;
    fail(
      'Video error code=' + (e ? e.code : 'unknown') +
      ' message=' + (e ? e.message : '') +
      ' mime=' + (mime || '')
    );
  });

  mediaSource = new MediaSource();
  objectUrl = URL.createObjectURL(mediaSource);
  video.src = objectUrl;

  mediaSource.addEventListener('sourceopen', () => {
    debug('MediaSource open');
    try {
      if (objectUrl) {
        URL.revokeObjectURL(objectUrl);
        objectUrl = null;
      }
    } catch (_) {}
    requestMse();
    safePlay();
  }, {once:true});

  mediaSource.addEventListener('error', () => fail('MediaSource error'));

  try {
    ws = new WebSocket(url);
    ws.binaryType = 'arraybuffer';
  } catch (e) {
    fail('WebSocket create: ' + e);
    return;
  }

  ws.onopen = () => {
    debug('WebSocket open');
    requestMse();
  };

  ws.onmessage = (event) => {
    if (typeof event.data === 'string') {
      debug('WS text=' + event.data);
      try {
        const message = JSON.parse(event.data);
        if (message.type === 'mse' && message.value) {
          createSourceBuffer(message.value);
        } else if (message.type === 'error') {
          fail('go2rtc: ' + message.value);
        }
      } catch (e) {
        fail('MSE metadata: ' + e);
      }
      return;
    }

    if (event.data instanceof ArrayBuffer) {
      queue.push(event.data);
      if (queue.length === 1) {
        debug('first binary bytes=' + event.data.byteLength);
      }
      pump();
    }
  };

  ws.onerror = () => fail('WebSocket error');
  ws.onclose = (event) => {
    debug('WebSocket close code=' + event.code + ' reason=' + event.reason);
    if (!playing) {
      fail('WebSocket closed before playback');
    }
  };

  safePlay();

  const timeout = setTimeout(() => {
    if (!playing) {
      fail(
        'MSE LIVE timeout; mime=' + (mime || 'none') +
        '; readyState=' + video.readyState +
        '; currentTime=' + video.currentTime +
        '; queued=' + queue.length
      );
    }
  }, 15000);

  video.addEventListener('playing', () => clearTimeout(timeout), {once:true});

  window.__vdClose = () => {
    try { clearTimeout(timeout); } catch (_) {}
    try { if (ws) ws.close(1000, 'screen closed'); } catch (_) {}
    try {
      if (sourceBuffer && sourceBuffer.updating) sourceBuffer.abort();
    } catch (_) {}
    try {
      if (mediaSource && mediaSource.readyState === 'open') mediaSource.endOfStream();
    } catch (_) {}
    try {
      video.pause();
      video.removeAttribute('src');
      video.load();
    } catch (_) {}
    try { if (objectUrl) URL.revokeObjectURL(objectUrl); } catch (_) {}
  };
})();
</script>
</body>
</html>
""".trimIndent()
}
