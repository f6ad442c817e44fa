// The start (README, "Start"): the stand-in server and the app under Robolectric, its host here.
// It does the host's part: Robolectric creates VdClientApp (AppRunner), this creates MainActivity,
// runs the main looper and the service intents that the app started, then prints the texts on the
// screen and saves a screenshot.
package ru.norveza.client

import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer

@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = StubServer(18080).start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            repeat(20) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
                generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }.forEach { intent ->
                    @Suppress("UNCHECKED_CAST")
                    val service = Class.forName(intent.component!!.className) as Class<Service>
                    Robolectric.buildService(service, intent).create().startCommand(0, 1)
                }
                Thread.sleep(50)
            }
            val view = activity.window.decorView
            fun texts(node: SemanticsNode): List<String> =
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
            fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.children?.flatMap(::views)?.toList() ?: emptyList())
            println(views(view).filterIsInstance<RootForTest>().flatMap { texts(it.semanticsOwner.unmergedRootSemanticsNode) }.joinToString("\n"))
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/start.png")
        } finally {
            server.stop()
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            // The app's worker threads never end by themselves, as on a device: the start ends here.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
