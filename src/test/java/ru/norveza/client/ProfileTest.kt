/*
 * Covers the profile tab: the profile shown there, the support tickets reached from it, and
 * sign-out. The chat test creates a ticket, sends a message in it and returns to the list to see
 * the counts change. The sign-out test checks that the push registration is removed on the server
 * and on the device, that the stored token is gone and that the scheduled notification checks are
 * cancelled.
 */
package ru.norveza.client

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.norveza.core.auth.SessionStore
import ru.norveza.core.push.PushRegistrationManager

class ProfileTest : AppTest() {
    @Test
    fun showsProfileAndRunsASupportChat() {
        startStub()
        signIn()
        launch()
        tab("Профиль").performClick()
        waitForText("Иванов Иван Иванович")
        rule.onNodeWithText("100245").assertExists()
        // Opens the support list, which then counts one ticket, and that one is open.
        rule.onNode(hasClickAction() and hasText("")).performClick()
        waitForText("Всего: 1")
        rule.onNodeWithText("Открыто: 1").assertExists()
        rule.onNodeWithText("+").performClick()
        rule.onNodeWithText("Тема").performTextInput("Нет звука")
        // Create stays disabled while the message is empty, even when a subject is filled in.
        rule.onNodeWithText("Создать").assertIsNotEnabled()
        rule.onNodeWithText("Сообщение").performTextInput("На камере Двор нет звука")
        rule.onNodeWithText("Создать").assertIsEnabled().performClick()
        // The new ticket gets the next number, 2, and opens with its first message.
        waitForText("Заявка #2")
        rule.onNodeWithText("На камере Двор нет звука").assertExists()
        rule.onNodeWithText("Сообщение").performTextInput("Жду ответа")
        // The send control is taken as the last node on the screen with the Button role.
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).onLast().performClick()
        // The sent message, not the field's own text.
        waitFor { rule.onAllNodes(hasText("Жду ответа") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // Back in the list the new ticket is counted.
        rule.onNodeWithContentDescription("Назад").performClick()
        waitForText("Всего: 2")
    }

    @Test
    fun logoutUnregistersPushClearsSessionAndStopsChecks() {
        val server = startMock(mapOf(
            "login" to (200 to """{"access_token":"t1","token_type":"bearer","expires_in":60}"""),
            "profile" to (200 to """{"id":1,"name":"Иван","username":"client","account_number":"1"}"""),
            "mobile/push/unregister" to (200 to "{}"),
        ))
        signIn()
        runServices()
        // Read before sign-out so the test can check that this same id is sent to the server and
        // then forgotten; the !! fails the test if registration never happened.
        val installation = PushRegistrationManager.currentInstallationId(app)!!
        launch()
        tab("Профиль").performClick()
        rule.onNodeWithText("Выйти").performClick()
        waitForText("Войти")
        val unregister = awaitRequest(server) { it.path == "/api/v1/mobile/push/unregister" }
        assertTrue(unregister.body.readUtf8().contains(installation))
        assertNull(SessionStore(app).tokenBlocking())
        assertNull(PushRegistrationManager.currentInstallationId(app))
        // The periodic check is unique work under this name, and single() requires exactly one
        // entry, so sign-out must leave it cancelled rather than removed.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("vd_client_notifications").get()
        assertEquals(WorkInfo.State.CANCELLED, work.single().state)
        // The push stand-in hands the forgotten id to the messaging service.
        assertEquals(installation, shadowOf(app).nextStartedService.getStringExtra("firebase_unregistered_id"))
    }
}
