// Stand-in for the push SDK (Firebase Cloud Messaging), which has no served build with these
// members: it makes and keeps the installation id and hands events to the app's messaging service
// (README, "Stand-ins"). No message reaches it from outside: a message is an intent to that service.
package com.google.firebase.messaging

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {

    /** Makes a fresh installation id, keeps it and hands it to the messaging service. */
    fun register() {
        val id = UUID.randomUUID().toString()
        prefs().edit().putString(KEY_ID, id).apply()
        deliver(Intent().putExtra(FirebaseMessagingService.EXTRA_REGISTERED, id))
    }

    /** Forgets the stored id and hands it to the messaging service; nothing when none is stored. */
    fun unregister() {
        val id = prefs().getString(KEY_ID, null) ?: return
        prefs().edit().remove(KEY_ID).apply()
        deliver(Intent().putExtra(FirebaseMessagingService.EXTRA_UNREGISTERED, id))
    }

    private fun deliver(intent: Intent) {
        intent.setAction(ACTION).setPackage(context.packageName)
        val service = context.packageManager.queryIntentServices(intent, 0).firstOrNull()?.serviceInfo ?: return
        context.startService(intent.setComponent(ComponentName(service.packageName, service.name)))
    }

    private fun prefs() = context.getSharedPreferences("firebase_messaging_stand_in", Context.MODE_PRIVATE)

    companion object {
        const val ACTION = "com.google.firebase.MESSAGING_EVENT"
        private const val KEY_ID = "installation_id"

        @SuppressLint("StaticFieldLeak")
        internal var appContext: Context? = null

        @SuppressLint("StaticFieldLeak")
        private var instance: FirebaseMessaging? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseMessaging = instance
            ?: FirebaseMessaging(checkNotNull(appContext) { "FirebaseInitProvider has not run" }).also { instance = it }
    }
}
