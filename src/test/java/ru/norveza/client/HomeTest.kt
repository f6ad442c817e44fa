package ru.norveza.client

import android.content.Intent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeTest : AppTest() {
    @Test
    fun showsTheDashboardAndSwitchesTabs() {
        startStub()
        signIn()
        launch()
        waitForText("Здравствуйте, Иван!")
        waitForText("Склад")
        // Cameras 3, of them 2 online; 2 unread notifications; the last three of them listed.
        rule.onNodeWithText("3").assertExists()
        // Exactly two nodes read "2": the online count and the unread count, so any other "2" on
        // the home tab breaks this check.
        assertEquals(2, rule.onAllNodesWithText("2").fetchSemanticsNodes().size)
        listOf("Ответ поддержки", "Камера «Склад» не в сети", "Оплата получена").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithContentDescription("Уведомления").performClick()
        rule.onNodeWithText("Прочитать все").assertExists()
        tab("Главная").performClick()
        waitForText("Здравствуйте, Иван!")
        // The first "Все" in tree order is the cameras card's action, which opens the list where
        // "Смотреть" appears.
        rule.onAllNodesWithText("Все")[0].performClick()
        waitForText("Смотреть")
    }

    @Test
    fun payButtonOpensTheWebPaymentPage() {
        startStub()
        signIn()
        launch()
        waitForText("Здравствуйте, Иван!")
        // The pay button lies below the first screen, so the scrollable container is scrolled to
        // it before the click.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Оплатить услуги"))
        rule.onNodeWithText("Оплатить услуги").performClick()
        var intent: Intent? = null
        // Started activities are drained until one with ACTION_VIEW appears; any other started
        // activity is consumed and dropped.
        waitFor { intent = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }; intent != null }
        // The page must be opened through the server's web-auth address with a ticket query; the
        // message shows the actual URL on failure.
        assertTrue(intent!!.dataString!!, intent!!.dataString!!.startsWith("http://127.0.0.1:18080/web-auth?ticket="))
    }

    @Test
    fun failedLoadShowsTheErrorRow() {
        startMock(mapOf("profile" to (500 to "{}")))
        storeSession()
        launch()
        // A 500 on profile must show up as a row whose text contains "HTTP 500".
        waitFor { rule.onAllNodes(hasText("HTTP 500", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
