/*
 * Receives callbacks from the page's JavaScript in a WebView and forwards them to Kotlin
 * callbacks. The playing signal and the fatal error each reach their callback at most once,
 * because a flag latches each one. Debug messages are only logged.
 */
package ru.norveza.client.ui.components

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface

internal class LiveJsBridge(
    private val onPlaying: () -> Unit,
    private val onFatalError: (String) -> Unit,
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var playingReported = false
    private var fatalReported = false

    @JavascriptInterface
    fun onPlaying() {
        if (playingReported) return
        playingReported = true
        Log.i("VD-Go2RTC", "MSE video is playing")
        // WebView calls JavaScript interface methods off the main thread, so the callback is
        // posted to the main looper.
        mainHandler.post(onPlaying)
    }

    @JavascriptInterface
    fun onError(message: String?) {
        if (fatalReported) return
        fatalReported = true
        val safeMessage = message?.takeIf(String::isNotBlank) ?: "MSE LIVE error"
        Log.e("VD-Go2RTC", safeMessage)
        mainHandler.post { onFatalError(safeMessage) }
    }

    @JavascriptInterface
    fun onDebug(message: String?) {
        message?.takeIf(String::isNotBlank)?.let { Log.d("VD-Go2RTC", it) }
    }
}
