/*
 * Keeps, per user, the highest notification id already shown, stored as a long in a caller-named
 * SharedPreferences file. markShown only ever moves that marker forward, and a missing marker
 * reads as 0. migrateLegacyMarker copies an older account-keyed value into the new key, but only
 * while the new key is still absent.
 */
package ru.norveza.core.push

import android.content.Context

object PushNotificationState {
    /**
     * Distinct usernames with equal hashCode values share one key and one marker.
     */
    fun key(prefix: String, username: String): String = "${prefix}_${username.hashCode()}"

    fun lastShownId(context: Context, prefsName: String, prefix: String, username: String): Long {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .getLong(key(prefix, username), 0L)
    }

    fun markShown(context: Context, prefsName: String, prefix: String, username: String, notificationId: Long) {
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val markerKey = key(prefix, username)
        val current = prefs.getLong(markerKey, 0L)
        // Older or repeated ids are ignored, e.g. stored 42 and id 40 keeps 42.
        if (notificationId > current) {
            prefs.edit().putLong(markerKey, notificationId).apply()
        }
    }

    fun migrateLegacyMarker(
        context: Context,
        prefsName: String,
        prefix: String,
        username: String,
        legacyAccountKey: String,
    ) {
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val newKey = key(prefix, username)
        if (prefs.contains(newKey)) return
        val legacyKey = "${prefix}_$legacyAccountKey"
        if (prefs.contains(legacyKey)) {
            prefs.edit().putLong(newKey, prefs.getLong(legacyKey, 0L)).apply()
        }
    }
}
