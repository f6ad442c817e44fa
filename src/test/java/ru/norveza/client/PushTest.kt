/*
 * Tests push handling: registering the installation id with the server, and turning incoming
 * messages into system notifications. A message is delivered by starting the messaging service
 * directly with an intent whose extras form the message data. Posted notifications are read back
 * from the notification manager's shadow. The tests cover when a message is shown, when a
 * notification id counts as already shown, and where a tap leads.
 */
package ru.norveza.client

import android.app.NotificationManager
import android.content.Intent
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.norveza.client.push.ClientFirebaseMessagingService
import ru.norveza.core.push.PushRegistrationManager
import ru.norveza.core.push.PushRegistrationWorker

class PushTest : AppTest() {
    /**
     * A getter, so each read sees the notifications posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun push(vararg data: Pair<String, String>) {
        // Each pair becomes a string extra, and the service turns any extras other than a
        // registered or unregistered id into the message's data.
        val intent = Intent(FirebaseMessaging.ACTION).setClass(app, ClientFirebaseMessagingService::class.java)
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        Robolectric.buildService(ClientFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun appStartWithASessionSchedulesChecksAndRegistersPush() {
        val server = startMock(mapOf("mobile/push/register" to (200 to "{}")))
        storeSession()
        (app as VdClientApp).onCreate()
        val manager = WorkManager.getInstance(app)
        assertEquals(WorkInfo.State.ENQUEUED, manager.getWorkInfosForUniqueWork("vd_client_notifications").get().single().state)
        assertNotNull(manager.getWorkInfosForUniqueWork("vd_client_notifications_now").get().singleOrNull())
        runServices()
        val installation = PushRegistrationManager.currentInstallationId(app)!!
        assertEquals(WorkInfo.State.ENQUEUED, manager.getWorkInfosForUniqueWork("vd_fcm_registration_sync").get().single().state)
        // The worker is run directly rather than through WorkManager, so its result and the
        // request it sent can be checked at once.
        assertEquals(ListenableWorker.Result.success(), runBlocking { TestListenableWorkerBuilder<PushRegistrationWorker>(app).build().doWork() })
        val register = server.takeRequest()
        assertEquals("Bearer token", register.getHeader("Authorization"))
        assertTrue(register.body.readUtf8().contains("\"installation_id\":\"$installation\""))
    }

    @Test
    fun registrationEndsOnAuthErrorsAndRetriesOthers() {
        storeSession()
        PushRegistrationManager.onLogin(app)
        runServices()
        // An auth error (401) ends the work with success, so it is not retried; a server error
        // (500) returns retry.
        for ((code, expected) in listOf(401 to ListenableWorker.Result.success(), 500 to ListenableWorker.Result.retry())) {
            startMock(mapOf("mobile/push/register" to (code to "{}"))).use {
                assertEquals("HTTP $code", expected, runBlocking { TestListenableWorkerBuilder<PushRegistrationWorker>(app).build().doWork() })
            }
        }
    }

    @Test
    fun messageIsShownOncePerIdAndUser() {
        grantNotifications()
        storeSession()
        push("notification_id" to "12", "title" to "Тревога", "body" to "Движение у ворот")
        push("notification_id" to "12", "title" to "Тревога")
        push("notification_id" to "9", "title" to "Старое")
        push("title" to "Без номера")
        // The repeat of 12, the lower id 9 and the message without an id are all skipped, so only
        // the first title is posted.
        assertEquals(listOf("Тревога"), notifications.map { it.extras.getString("android.title") })
        // The same id for another user is new to that user.
        storeSession("token2", "other")
        push("notification_id" to "12", "title" to "Для другого")
        assertEquals(listOf("Для другого"), notifications.map { it.extras.getString("android.title") })
    }

    @Test
    fun nothingIsShownOrMarkedWithoutPermissionOrSession() {
        push("notification_id" to "3", "title" to "Без сессии")
        storeSession()
        push("notification_id" to "3", "title" to "Без разрешения")
        assertEquals(0, notifications.size)
        grantNotifications()
        push("notification_id" to "3", "title" to "С разрешением")
        // The earlier tries for id 3 did not mark it as shown; otherwise this one would be skipped
        // as a repeat.
        assertEquals(1, notifications.size)
    }

    @Test
    fun tapOpensTheTicketForSupportAndTheListOtherwise() {
        grantNotifications()
        storeSession()
        push("notification_id" to "1", "category" to "support", "ticket_id" to "4")
        push("notification_id" to "2", "category" to "support")
        push("notification_id" to "3", "category" to "finance", "ticket_id" to "4")
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        val taps = (1..3).map { shadowOf(manager.getNotification(it).contentIntent).savedIntent }
        assertEquals(4L, taps[0].getLongExtra("vd_open_support_ticket_id", 0))
        // Only a support message that has a ticket id opens that ticket; the other two open the
        // notifications list.
        assertEquals(listOf(false, true, true), taps.map { it.getBooleanExtra("vd_open_notifications", false) })
    }
}
