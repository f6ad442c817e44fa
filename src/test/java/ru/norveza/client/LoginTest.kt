/*
 * Drives the sign-in screen: each test launches the app, fills the two text fields through a
 * shared helper, and then checks the screen and what SessionStore kept. A successful sign-in, a
 * wrong password and a refused admin are told apart by the greeting, the error text and whether a
 * token was stored.
 */
package ru.norveza.client

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.norveza.core.auth.SessionStore

class LoginTest : AppTest() {
    /**
     * Index 0 is the login field and 1 is the password; the button stays disabled until both hold
     * text.
     */
    private fun signInWith(user: String, password: String) {
        launch()
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(user)
        rule.onNodeWithText("Войти").assertIsNotEnabled()
        fields[1].performTextInput(password)
        rule.onNodeWithText("Войти").assertIsEnabled().performClick()
    }

    @Test
    fun freshInstallShowsLoginWithButtonDisabled() {
        launch()
        rule.onNodeWithText("Войти").assertIsNotEnabled()
        // Android 13+ asks for the permission that the notifications need.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun rightPasswordOpensTheTabs() {
        startStub()
        signInWith("client", "client123")
        waitForText("Здравствуйте, Иван!")
        tab("Камеры").assertExists()
        assertEquals("client", SessionStore(app).usernameBlocking())
    }

    @Test
    fun wrongPasswordShowsTheError() {
        startStub()
        signInWith("client", "wrong")
        // The error text carries the HTTP status, and the button is enabled again so the user can
        // retry.
        waitForText("HTTP 401", substring = true)
        rule.onNodeWithText("Войти").assertIsEnabled()
        assertNull(SessionStore(app).tokenBlocking())
    }

    @Test
    fun adminIsRefusedAndNotSignedIn() {
        startStub()
        // Admin sign-in is refused with a pointer to the separate admin app, so no greeting
        // appears and no token is stored.
        signInWith("admin", "admin123")
        waitForText("Для администратора используйте приложение ВД-КОНТРОЛЬ Админ")
        assertEquals(0, rule.onAllNodesWithText("Здравствуйте", substring = true).fetchSemanticsNodes().size)
        assertNull(SessionStore(app).tokenBlocking())
    }
}
