/*
 * Stores, in its own SharedPreferences file, whether push registration is wanted and the last
 * installation id delivered. Startup and login set the flag and ask FirebaseMessaging to register.
 * When onRegistered receives an id it is saved, and if the flag is still on and a token exists,
 * PushRegistrationWorker is enqueued. beforeLogout turns the flag off first, attempts the server
 * unregister while the token still authorizes it, then drops the stored id.
 */
package ru.norveza.core.push

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings

import com.google.firebase.messaging.FirebaseMessaging

import ru.norveza.core.auth.SessionStore
import ru.norveza.core.model.PushUnregisterRequest
import ru.norveza.core.network.ApiClient

object PushRegistrationManager {
    private const val PREFS_NAME = "vd_fcm_registration"
    private const val KEY_INSTALLATION_ID = "installation_id"
    private const val KEY_ENABLED = "registration_enabled"

    fun onAppStart(context: Context) {
        val app = context.applicationContext
        // A null or blank token counts as no session: the flag is written false and no
        // registration is requested.
        val hasSession = SessionStore(app).tokenBlocking()?.isNotBlank() == true
        setEnabled(app, hasSession)
        if (hasSession) requestRegistration()
    }

    fun onLogin(context: Context) {
        val app = context.applicationContext
        setEnabled(app, true)
        requestRegistration()
    }

    fun onRegistered(context: Context, installationId: String) {
        val app = context.applicationContext
        rememberInstallation(app, installationId)
        if (isEnabled(app) && SessionStore(app).tokenBlocking()?.isNotBlank() == true) {
            PushRegistrationWorker.enqueue(app)
        }
    }

    fun onUnregistered(context: Context, installationId: String) {
        val app = context.applicationContext
        val prefs = prefs(app)
        // An unregister for a different id leaves the stored id in place.
        if (prefs.getString(KEY_INSTALLATION_ID, null) == installationId) {
            prefs.edit().remove(KEY_INSTALLATION_ID).apply()
        }
    }

    suspend fun beforeLogout(context: Context) {
        val app = context.applicationContext
        setEnabled(app, false)
        // Best-effort server-side removal while the session token is still available.
        val installationId = currentInstallationId(app)
        if (!installationId.isNullOrBlank()) {
            val token = SessionStore(app).token()
            if (!token.isNullOrBlank()) {
                // HTTP and network failures are swallowed so logout continues regardless.
                runCatching {
                    ApiClient(app).api.unregisterPush(PushUnregisterRequest(installationId))
                }
            }
        }
        runCatching { FirebaseMessaging.getInstance().unregister() }
        prefs(app).edit().remove(KEY_INSTALLATION_ID).apply()
    }

    internal fun currentInstallationId(context: Context): String? =
        prefs(context.applicationContext).getString(KEY_INSTALLATION_ID, null)

    internal fun isEnabled(context: Context): Boolean =
        prefs(context.applicationContext).getBoolean(KEY_ENABLED, false)

    /**
     * Gives ANDROID_ID prefixed with android:, or null when the lookup throws or returns null or
     * blank.
     */
    internal fun deviceId(context: Context): String? = runCatching {
        Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID,
        )
    }.getOrNull()?.takeIf(String::isNotBlank)?.let { "android:$it" }

    private fun rememberInstallation(context: Context, installationId: String) {
        prefs(context).edit().putString(KEY_INSTALLATION_ID, installationId).apply()
    }

    private fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    private fun requestRegistration() {
        // Any exception is swallowed, leaving only the enabled flag set.
        runCatching { FirebaseMessaging.getInstance().register() }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
