/*
 * Sends page console output to Logcat and handles a page's fullscreen request. The view it
 * supplies is laid over the activity's decor view, with sensor landscape and hidden system bars.
 * customView, callback and previousOrientation hold one fullscreen session between
 * onShowCustomView and onHideCustomView. A second request while one is active is refused. dispose
 * lets the owner leave fullscreen before teardown.
 */
package ru.norveza.client.ui.components

import android.app.Activity
import android.content.pm.ActivityInfo
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.widget.FrameLayout

internal class FullscreenChromeClient(
    private val activity: Activity?,
) : WebChromeClient() {
    private var customView: View? = null
    private var callback: CustomViewCallback? = null
    private var previousOrientation: Int? = null

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        if (consoleMessage != null) {
            Log.d(
                "VD-Go2RTC",
                "JS ${consoleMessage.messageLevel()}: ${consoleMessage.message()} " +
                    "(${consoleMessage.sourceId()}:${consoleMessage.lineNumber()})",
            )
        }
        // Returning true marks the message as handled by this client.
        return true
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        val currentActivity = activity ?: run {
            callback?.onCustomViewHidden()
            return
        }
        // Every refusal path calls onCustomViewHidden, so the page is told fullscreen did not
        // start.
        if (view == null) {
            callback?.onCustomViewHidden()
            return
        }
        if (customView != null) {
            callback?.onCustomViewHidden()
            return
        }
        val rootView = currentActivity.window.decorView as? ViewGroup ?: run {
            callback?.onCustomViewHidden()
            return
        }
        customView = view
        this.callback = callback
        // Saved before forcing landscape so onHideCustomView can restore it.
        previousOrientation = currentActivity.requestedOrientation
        currentActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        currentActivity.window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
        // -1 on both axes is MATCH_PARENT, making the view cover the whole decor view.
        rootView.addView(view, FrameLayout.LayoutParams(-1, -1))
    }

    override fun onHideCustomView() {
        val currentActivity = activity ?: return
        val view = customView ?: return
        val rootView = currentActivity.window.decorView as? ViewGroup ?: return
        rootView.removeView(view)
        customView = null
        // System bars are reset to visible rather than to flags held before fullscreen.
        currentActivity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        previousOrientation?.let { currentActivity.requestedOrientation = it }
        previousOrientation = null
        // The page is told it left fullscreen only after the view is removed and the screen
        // restored.
        callback?.onCustomViewHidden()
        callback = null
    }

    /**
     * Runs only while a view is shown, so calling it twice or without fullscreen does nothing.
     */
    fun dispose() {
        if (customView != null) {
            onHideCustomView()
        }
    }
}
