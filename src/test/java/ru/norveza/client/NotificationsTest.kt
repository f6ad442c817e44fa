/*
 * Exercises the notifications tab against a server. Tapping an item marks it read, the read-all
 * button marks the rest, and the unread filter hides read items. A failed read and an empty list
 * each show their own state.
 */
package ru.norveza.client

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Test

class NotificationsTest : AppTest() {
    /**
     * Counts the matching nodes instead of asserting, so a test can expect zero without failing.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test
    fun tapMarksOneReadAndReadAllMarksTheRest() {
        startStub()
        signIn()
        launch()
        tab("Уведомления").performClick()
        waitForText("Ответ поддержки")
        rule.onNodeWithText("Непрочитанные").performClick()
        // With the unread filter on, an item that is already read is not listed.
        assertEquals(0, shown("Оплата получена"))
        rule.onNodeWithText("Ответ поддержки").performClick()
        // The tapped item drops out of the unread list, while the other unread item stays.
        waitFor { shown("Ответ поддержки") == 0 }
        rule.onNodeWithText("Камера «Склад» не в сети").assertExists()
        rule.onNodeWithText("Прочитать все").performClick()
        waitForText("Уведомлений нет")
        // The server keeps both: after the next poll nothing is unread there either.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        rule.onNodeWithText("Все").performClick()
        waitForText("Оплата получена")
        rule.onNodeWithText("Непрочитанные").performClick()
        rule.onNodeWithText("Уведомлений нет").assertExists()
    }

    @Test
    fun failedReadShowsItsMessage() {
        startMock(mapOf(
            "notifications" to (200 to """{"notifications":[{"id":7,"title":"Новое","body":"b","category":"admin","created_at":"2026-12-17T10:00:00Z"}]}"""),
            "notifications/7/read" to (500 to "{}"),
        ))
        storeSession()
        launch()
        tab("Уведомления").performClick()
        waitForText("Новое")
        rule.onNodeWithText("Новое").performClick()
        waitForText("HTTP 500", substring = true)
    }

    @Test
    fun emptyListKeepsReadAllDisabled() {
        startMock(mapOf("notifications" to (200 to """{"notifications":[]}""")))
        storeSession()
        launch()
        tab("Уведомления").performClick()
        waitForText("Уведомлений нет")
        // With nothing listed there is nothing to mark, so read-all stays disabled.
        rule.onNodeWithText("Прочитать все").assertIsNotEnabled()
    }
}
