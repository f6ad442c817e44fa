package ru.norveza.client

import android.Manifest
import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Looper
import java.time.Duration
import java.util.concurrent.TimeUnit
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.norveza.client.data.ClientRepository
import ru.norveza.core.auth.SessionStore
import stubserver.StubServer

/** The app as a user meets it, against the stand-in server or a MockWebServer on the port of vd.server. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AppRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
abstract class AppTest {
    // Effects run on the main thread, as on a device, not on the thread that ends a suspension.
    @get:Rule val rule = createEmptyComposeRule(Dispatchers.Main)
    val app: Application get() = ApplicationProvider.getApplicationContext()
    private val port = System.getProperty("vd.server")!!.substringAfterLast(':').trimEnd('/').toInt()
    private var stub: StubServer? = null
    private var mock: MockWebServer? = null
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @After fun stopServers() {
        scenarios.forEach { it.close() }
        stub?.stop()
        mock?.shutdown()
    }

    fun startStub() = StubServer(port).start().also { stub = it }

    /** A server that answers each path from [routes] (path to status and body), others with 404. */
    fun startMock(routes: Map<String, Pair<Int, String>>) = MockWebServer().also { server ->
        mock?.shutdown()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val (code, body) = routes[request.requestUrl!!.encodedPath.removePrefix("/api/v1/")] ?: (404 to "{}")
                return MockResponse().setResponseCode(code).setBody(body)
            }
        }
        server.start(port)
        mock = server
    }

    /** A stored session, as a sign-in leaves it, without the server. */
    fun storeSession(token: String = "token", user: String = "client") = runBlocking { SessionStore(app).save(token, user, true) }

    fun signIn() = runBlocking { ClientRepository(app).login("client", "client123", true) }

    fun grantNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { scenarios += it }

    /** Runs the service intents that the app started, as Android would. */
    fun runServices() {
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            @Suppress("UNCHECKED_CAST")
            val service = Class.forName(intent.component!!.className) as Class<Service>
            Robolectric.buildService(service, intent).create().startCommand(0, 1)
        }
    }

    fun waitForText(text: String, substring: Boolean = false) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun tab(label: String) = rule.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    fun waitFor(condition: () -> Boolean) = rule.waitUntil(15_000) { rule.waitForIdle(); condition() }

    /** The first request that [server] received matching [wanted]; the app's clock runs meanwhile. */
    fun awaitRequest(server: MockWebServer, wanted: (RecordedRequest) -> Boolean): RecordedRequest {
        repeat(300) {
            rule.waitForIdle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            server.takeRequest(50, TimeUnit.MILLISECONDS)?.takeIf(wanted)?.let { return it }
        }
        throw AssertionError("no such request")
    }
}
