/*
 * Runs the client's notification worker directly and checks which unread items it posts and the
 * per-user marker it keeps in shared preferences. Each test uses a different session, permission
 * state or server reply.
 */
package ru.norveza.client

import android.app.NotificationManager
import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.norveza.client.worker.ClientNotificationWorker
import ru.norveza.core.push.PushNotificationState

class WorkerTest : AppTest() {
    private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString("android.title") }.sorted()
    private fun marker() = PushNotificationState.lastShownId(app, "vd_push_state", "last_client_notification_id", "client")
    private fun check() = runBlocking { TestListenableWorkerBuilder<ClientNotificationWorker>(app).build().doWork() }

    @Test
    fun postsEachUnreadAboveTheMarkerAndAdvancesIt() {
        startStub()
        signIn()
        grantNotifications()
        assertEquals(ListenableWorker.Result.success(), check())
        assertEquals(listOf("Камера «Склад» не в сети", "Ответ поддержки"), shown)
        // The two unread items are posted and the marker moves to 3; a second pass posts nothing
        // more.
        assertEquals(3L, marker())
        check()
        assertEquals(2, shown.size)
    }

    @Test
    fun withoutPermissionNothingIsPostedAndTheMarkerStays() {
        startStub()
        signIn()
        check()
        assertEquals(0, shown.size)
        assertEquals(0L, marker())
    }

    @Test
    fun legacyMarkerIsMigratedBeforeReading() {
        startStub()
        signIn()
        grantNotifications()
        // The legacy key ends in the hashCode of "client|100245". With 2 stored there, it is
        // migrated before reading, so only the unread item above 2 is posted and the marker ends
        // at 3.
        val legacyKey = "last_client_notification_id_" + "client|100245".hashCode().toString()
        app.getSharedPreferences("vd_push_state", Context.MODE_PRIVATE).edit().putLong(legacyKey, 2L).commit()
        check()
        assertEquals(listOf("Ответ поддержки"), shown)
        assertEquals(3L, marker())
    }

    @Test
    fun failureRetriesAndNoSessionSucceeds() {
        // Without a session the worker has nothing to do and returns success; a failing profile
        // call makes it return retry.
        assertEquals(ListenableWorker.Result.success(), check())
        storeSession()
        startMock(mapOf("profile" to (500 to "{}")))
        assertEquals(ListenableWorker.Result.retry(), check())
    }
}
