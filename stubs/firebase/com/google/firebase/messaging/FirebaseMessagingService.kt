// Stand-in for the push SDK's service base class (README, "Stand-ins"): an intent with action
// com.google.firebase.MESSAGING_EVENT reaches one of the three callbacks.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    open fun onRegistered(installationId: String) {}

    open fun onUnregistered(installationId: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null

    /** A registered or unregistered id goes to its callback; any other extras are a message's data. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        when {
            extras == null -> Unit
            extras.containsKey(EXTRA_REGISTERED) -> onRegistered(extras.getString(EXTRA_REGISTERED).orEmpty())
            extras.containsKey(EXTRA_UNREGISTERED) -> onUnregistered(extras.getString(EXTRA_UNREGISTERED).orEmpty())
            else -> onMessageReceived(RemoteMessage(extras.keySet().associateWith { extras.getString(it).orEmpty() }))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        internal const val EXTRA_REGISTERED = "firebase_registered_id"
        internal const val EXTRA_UNREGISTERED = "firebase_unregistered_id"
    }
}
