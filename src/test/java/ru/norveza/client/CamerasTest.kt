package ru.norveza.client

import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.view.children
import androidx.media3.exoplayer.ExoPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import ru.norveza.client.ui.components.Go2RtcMsePlayer
import ru.norveza.client.ui.components.ZoomablePlayer

class CamerasTest : AppTest() {
    /**
     * Counts the matching nodes instead of asserting, so a test can wait until a name is gone (0)
     * or shown exactly once.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    /** Opens the cameras tab and waits until [camera] is listed. */
    private fun openCameras(camera: String = "Склад") {
        launch()
        tab("Камеры").performClick()
        waitForText(camera)
    }

    /**
     * Setting this to false removes the hosted content from composition, which lets a test check
     * what a player does when it is disposed.
     */
    private val playerShown = mutableStateOf(true)

    /** Shows [content] in the app's activity while [playerShown] is true. */
    private fun host(content: @Composable (MainActivity) -> Unit): MainActivity {
        lateinit var activity: MainActivity
        // setContent replaces the content MainActivity set in onCreate, so only the given
        // composable is shown; it reads playerShown, so a change recomposes it.
        launch().onActivity { activity = it; it.setContent { if (playerShown.value) content(it) } }
        rule.waitForIdle()
        return activity
    }

    /**
     * Depth-first search: the view itself when it is a WebView, otherwise the first WebView found
     * among its children, or null when there is none.
     */
    private fun View.webView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.webView() }

    @Test
    fun filtersSplitOnlineAndOffline() {
        startStub()
        signIn()
        openCameras()
        // As traced here, the chip " 1" hides Двор and keeps Склад, " 2" hides Склад and leaves
        // Гараж once, and " 3" shows Склад again.
        rule.onNodeWithText(" 1").performClick()
        waitFor { shown("Двор") == 0 }
        rule.onNodeWithText("Склад").assertExists()
        rule.onNodeWithText(" 2").performClick()
        waitFor { shown("Склад") == 0 }
        assertEquals(1, shown("Гараж"))
        rule.onNodeWithText(" 3").performClick()
        waitForText("Склад")
    }

    @Test
    fun liveViewFallsBackToHlsWhenTheStreamFails() {
        // The camera has both an rtmp_path and an hls_url, and the mock answers only my/cameras,
        // so the live stream request gets a 404 and the player has to fall back.
        val server = startMock(mapOf("my/cameras" to (200 to """[{"id":1,"name":"Двор","online":true,"rtmp_path":"stream/yard","hls_url":"http://127.0.0.1:18080/hls/yard.m3u8"}]""")))
        storeSession()
        openCameras("Двор")
        rule.onNodeWithText("Смотреть").performClick()
        waitForText("Открыть архив камеры")
        // The first stream request must be the TS live path built from the camera, here
        // "/live/yard/stream.ts" for rtmp_path "stream/yard", before any HLS request.
        assertEquals("/live/yard/stream.ts", awaitRequest(server) { it.path!!.startsWith("/live/") || it.path!!.startsWith("/hls/") }.path)
        awaitRequest(server) { it.path == "/hls/yard.m3u8" }
        // The failed live stream's error stays on screen after the player has fallen back to HLS.
        waitForText("Прямой поток go2rtc: ERROR_CODE_IO_BAD_HTTP_STATUS")
    }

    @Test
    fun liveViewWithoutAnyStreamSaysUnavailable() {
        // A camera with neither rtmp_path nor hls_url leaves nothing to play.
        startMock(mapOf("my/cameras" to (200 to """[{"id":5,"name":"Пустая","online":true}]""")))
        storeSession()
        openCameras("Пустая")
        rule.onNodeWithText("Смотреть").performClick()
        waitForText("Поток недоступен в мобильном приложении")
    }

    @Test
    fun archivePlaysTheDayWithTheTokenAndFlagsUncoveredTime() {
        val server = startMock(mapOf(
            "my/cameras" to (200 to """[{"id":1,"name":"Двор","online":true}]"""),
            "video-archive/segments" to (200 to """[{"start_time":"2026-12-18T08:00:00Z","duration_seconds":600,"url":"http://127.0.0.1:18080/archive/1.mp4"}]"""),
        ))
        storeSession("secret")
        openCameras("Двор")
        rule.onNodeWithText("Архив").performClick()
        waitForText("Перемещайте курсор по зеленой полосе, чтобы быстро перейти к записи")
        // The playlist asks for the segment with the session's token.
        val segment = awaitRequest(server) { it.path == "/archive/1.mp4" }
        // The segment request must carry the stored token as a bearer header.
        assertEquals("Bearer secret", segment.getHeader("Authorization"))
        // An hour that no segment covers.
        rule.onNode(androidx.compose.ui.test.SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(3_600f) }
        waitForText("В этой точке времени записи нет")
    }

    @Test
    fun archiveOfAnEmptyDaySaysSo() {
        startStub()
        signIn()
        openCameras()
        // This takes the third "Архив" node in tree order, so adding or removing an "Архив" text
        // before it changes which archive opens.
        rule.onAllNodesWithText("Архив")[2].performClick()
        waitForText("За выбранную дату архив пуст")
    }

    @Test
    fun go2rtcPlayerReloadsItsWebViewForANewUrlAndDestroysItWhenClosed() {
        val url = mutableStateOf("ws://localhost/yard")
        // The player reads url.value, so changing it recomposes the same player with the new
        // address.
        val activity = host { Go2RtcMsePlayer(url.value) }
        val web = shadowOf(activity.window.decorView.webView()!!)
        url.value = "ws://localhost/gate"
        rule.waitForIdle()
        // A new URL must reload the existing WebView rather than destroy it, and the loaded page
        // must contain the new address.
        assertFalse(web.wasDestroyCalled())
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("ws://localhost/gate"))
        playerShown.value = false
        rule.waitForIdle()
        // Leaving composition must destroy the WebView.
        assertTrue(web.wasDestroyCalled())
    }

    @Test
    fun closingThePlayerWhileRotatingToFullscreenRestoresTheOrientation() {
        val activity = host { ZoomablePlayer(remember { ExoPlayer.Builder(it).build() }) }
        rule.onNodeWithContentDescription("Полноэкранный плеер").performClick()
        // Going fullscreen asks for sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        playerShown.value = false
        rule.waitForIdle()
        // Disposing the player while in fullscreen must put the orientation back to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    @Config(qualifiers = "+land")
    fun backLeavesTheFullscreenPlayer() {
        // The activity already starts in landscape here, via the "+land" qualifier.
        host { ZoomablePlayer(remember { ExoPlayer.Builder(it).build() }) }
        rule.onNodeWithContentDescription("Полноэкранный плеер").performClick()
        rule.onNodeWithContentDescription("Закрыть полноэкранный плеер").assertExists()
        // Back is sent to the fullscreen dialog on the UI thread; the inline player's fullscreen
        // button must be shown again afterwards.
        rule.runOnUiThread { ShadowDialog.getLatestDialog().onBackPressed() }
        rule.onNodeWithContentDescription("Полноэкранный плеер").assertExists()
    }
}
