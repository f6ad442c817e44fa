package ru.norveza.client

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppRunner::class)
class LoginTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshInstallShowsLoginWithButtonDisabled() {
        rule.onNodeWithText("Войти").assertIsNotEnabled()
    }
}
