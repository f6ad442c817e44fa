/*
 * Starts the main activity from notification-tap extras, then sends it new intents and checks that
 * each opens its screen: the notifications list or a given support ticket.
 */
package ru.norveza.client

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test
import org.robolectric.Robolectric

class TapTest : AppTest() {
    @Test
    fun notificationExtrasOpenTheirTabAtStartAndAsNewIntent() {
        startStub()
        signIn()
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("vd_open_notifications", true)).setup()
        waitForText("Прочитать все")
        // A new intent on the running activity switches it to ticket 1.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("vd_open_support_ticket_id", 1L))
        waitForText("Заявка #1")
        rule.onNodeWithText("Мы проверили запись за вчера").assertExists()
        // A second tap on a notification opens the list again.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("vd_open_notifications", true))
        waitForText("Прочитать все")
        controller.pause().stop().destroy()
    }
}
