/*
 * Turns incoming push data messages into system notifications, but only while a non-blank session
 * token and username are stored. Each message needs a numeric notification_id; ids at or below the
 * last one recorded for that username are dropped. The id is recorded only after showNotification
 * reports that it actually posted, so a message refused for lack of permission is not marked as
 * shown. showNotification checks permission, creates the channel, builds a tap intent into
 * MainActivity and posts the notification. Registration callbacks are handed straight to
 * PushRegistrationManager.
 */
package ru.norveza.client.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import ru.norveza.client.MainActivity
import ru.norveza.core.auth.SessionStore
import ru.norveza.core.push.PushNotificationState
import ru.norveza.core.push.PushRegistrationManager

class ClientFirebaseMessagingService : FirebaseMessagingService() {

    override fun onRegistered(installationId: String) {
        PushRegistrationManager.onRegistered(this, installationId)
    }

    override fun onUnregistered(installationId: String) {
        PushRegistrationManager.onUnregistered(this, installationId)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Both values are read synchronously before any parsing; if either is missing or blank,
        // the message is dropped without a notification.
        val sessionStore = SessionStore(applicationContext)
        val sessionToken = sessionStore.tokenBlocking()
        if (sessionToken.isNullOrBlank()) return
        val username = sessionStore.usernameBlocking()?.takeIf { it.isNotBlank() } ?: return

        val data = message.data
        // A missing or non-numeric id drops the message, because the id drives both deduplication
        // and the notification slot.
        val notificationId = data["notification_id"]?.toLongOrNull() ?: return
        // Skip notifications that were already shown for this user
        val lastShownId = PushNotificationState.lastShownId(
            applicationContext,
            PREFS_NAME,
            LAST_ID_PREFIX,
            username,
        )
        // Comparison is per username: if 41 was last shown, ids 40 and 41 are skipped and 42
        // passes.
        if (notificationId <= lastShownId) {
            return
        }

        // Blank or absent title and body fall back to fixed default text rather than posting an
        // empty notification.
        val title = data["title"]?.takeIf { it.isNotBlank() } ?: "ВД-КОНТРОЛЬ"
        val body = data["body"]?.takeIf { it.isNotBlank() } ?: "Новое уведомление"
        val category = data["category"].orEmpty()
        // An absent or non-numeric ticket_id becomes 0, which later routes a tap to the
        // notifications list instead of a support thread.
        val ticketId = data["ticket_id"]?.toLongOrNull() ?: 0L

        // Marking only on true keeps an unposted message from advancing the stored id.
        if (showNotification(notificationId, title, body, category, ticketId)) {
            PushNotificationState.markShown(
                applicationContext,
                PREFS_NAME,
                LAST_ID_PREFIX,
                username,
                notificationId,
            )
        }
    }

    private fun showNotification(
        notificationId: Long,
        title: String,
        body: String,
        category: String,
        ticketId: Long,
    ): Boolean {
        // From API 33 posting needs a runtime grant; returning false leaves the id unrecorded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val permission = ActivityCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.POST_NOTIFICATIONS,
            )
            if (permission != PackageManager.PERMISSION_GRANTED) return false
        }

        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        // Creating a channel whose id already exists does not change its importance; the platform
        // may update its name and description.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "ВД-КОНТРОЛЬ",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Мгновенные уведомления личного кабинета ВД-КОНТРОЛЬ"
            enableVibration(true)
        }
        manager.createNotificationChannel(channel)

        val openIntent = Intent(applicationContext, MainActivity::class.java).apply {
            // Only category "support" with a positive id opens the thread, e.g. ticket_id "15"
            // puts 15 in the extra; "support" without an id falls to the notifications list.
            if (category == "support" && ticketId > 0L) {
                putExtra("vd_open_support_ticket_id", ticketId)
            } else {
                putExtra("vd_open_notifications", true)
            }
            // Together these flags clear anything above an existing MainActivity and deliver the
            // intent to it instead of stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The request code is derived from the notification id, so different ids usually get
        // separate PendingIntents; FLAG_UPDATE_CURRENT replaces the extras if a code repeats.
        val contentIntent = PendingIntent.getActivity(
            applicationContext,
            notificationId.hashCode(),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build()

        // The same hash is the notification slot, so a repeated id replaces the earlier
        // notification rather than adding one.
        manager.notify(notificationId.hashCode(), notification)
        return true
    }

    companion object {
        private const val CHANNEL_ID = "vd_client"
        private const val PREFS_NAME = "vd_push_state"
        private const val LAST_ID_PREFIX = "last_client_notification_id"
    }
}
