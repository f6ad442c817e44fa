/*
 * Polls the server in the background for unread account notifications and posts them as system
 * notifications. The companion enqueues a periodic run every 15 minutes and a replaceable one-off
 * run. Both runs need a network connection. It also cancels both runs and clears what was posted.
 * Each run reads the profile and moves any older marker to the username key. It then posts the
 * unread notifications above the last shown id in ascending order and stores the highest id it
 * posted.
 */
package ru.norveza.client.worker

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import ru.norveza.client.MainActivity
import ru.norveza.core.model.AppNotification
import ru.norveza.core.network.ApiClient
import ru.norveza.core.push.PushNotificationState

class ClientNotificationWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    companion object {
        private const val PERIODIC_WORK_NAME = "vd_client_notifications"
        private const val IMMEDIATE_WORK_NAME = "vd_client_notifications_now"
        private const val CHANNEL_ID = "vd_client"
        private const val PREFS_NAME = "vd_push_state"
        private const val LAST_ID_PREFIX = "last_client_notification_id"
        private val networkConstraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        /**
         * A unique name with UPDATE keeps a single periodic job on repeated calls and updates its
         * request instead of adding another.
         */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<ClientNotificationWorker>(
                15,
                TimeUnit.MINUTES,
            )
                .setConstraints(networkConstraints)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
        }

        fun checkNow(context: Context) {
            val request = OneTimeWorkRequestBuilder<ClientNotificationWorker>()
                .setConstraints(networkConstraints)
                .build()
            // REPLACE cancels any pending or running immediate check, so repeated calls collapse
            // into the latest one.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(IMMEDIATE_WORK_NAME, ExistingWorkPolicy.REPLACE, request)
        }

        /**
         * Stops the periodic and the immediate checks (at logout) and removes what they posted.
         */
        fun cancel(context: Context) {
            WorkManager.getInstance(context).apply {
                cancelUniqueWork(PERIODIC_WORK_NAME)
                cancelUniqueWork(IMMEDIATE_WORK_NAME)
            }
            // cancelAll removes every notification this app has posted, not only the ones from
            // this worker.
            clearVisibleNotifications(context)
        }

        fun clearVisibleNotifications(context: Context) {
            context.getSystemService(NotificationManager::class.java).cancelAll()
        }
    }

    override suspend fun doWork(): Result {
        val client = ApiClient(applicationContext)
        // With no session token there is nothing to poll. The run reports success, so WorkManager
        // does not retry it.
        if (client.session.token() == null) return Result.success()
        return try {
            val profile = client.api.profile()
            // Key of the older marker format, derived from username and account number
            val accountKey = "${profile.username}|${profile.account_number}".hashCode().toString()
            // This runs before lastShownId, so the read below sees the marker after any migration.
            PushNotificationState.migrateLegacyMarker(
                applicationContext,
                PREFS_NAME,
                LAST_ID_PREFIX,
                profile.username,
                accountKey,
            )
            val lastId = PushNotificationState.lastShownId(
                applicationContext,
                PREFS_NAME,
                LAST_ID_PREFIX,
                profile.username,
            )
            // Sorting by id means every id before a stop in the loop was posted. For example,
            // lastId 5 with unread ids 9, 6 and 4 gives [6, 9].
            val unread = client.api.notifications().notifications
                .filter { it.read_at == null && it.id > lastId }
                .sortedBy { it.id }
            if (unread.isEmpty()) return Result.success()

            var maxShownId = lastId
            for (notification in unread) {
                // A false result means the permission is missing. The loop stops, so this item and
                // the later ones stay above the marker and are tried on a later run.
                if (!showNotification(notification)) break
                maxShownId = maxOf(maxShownId, notification.id)
            }
            // Writes only when something new was shown. For example, marker 5 with 6 and 9 posted
            // stores 9.
            if (maxShownId > lastId) {
                PushNotificationState.markShown(
                    applicationContext,
                    PREFS_NAME,
                    LAST_ID_PREFIX,
                    profile.username,
                    maxShownId,
                )
            }
            Result.success()
        } catch (e: Exception) {
            // Any exception from the API calls, the state helpers or posting asks WorkManager to
            // rerun the work later with backoff.
            Result.retry()
        }
    }

    private fun showNotification(notification: AppNotification): Boolean {
        // From Android 13, posting needs the runtime POST_NOTIFICATIONS permission. Without it
        // nothing is posted, and doWork stops its loop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ActivityCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "ВД-КОНТРОЛЬ",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Уведомления личного кабинета ВД-КОНТРОЛЬ"
            enableVibration(true)
        }
        // Creating a channel with an existing id leaves it in place, so repeating this for each
        // notification is harmless.
        manager.createNotificationChannel(channel)

        val launchIntent = Intent(applicationContext, MainActivity::class.java).apply {
            putExtra("vd_open_notifications", true)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The id as request code gives each notification its own PendingIntent. UPDATE_CURRENT
        // refreshes the extras, and the IMMUTABLE flag is required from Android 12.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            notification.id.toInt(),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val visible = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notification.body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // The same id replaces an already shown notification. Auto-cancel removes it once tapped.
        manager.notify(notification.id.toInt(), visible)
        return true
    }
}
