/*
 * Saves a login session and reads it back as single snapshots. Edits and clearing run as DataStore
 * transactions, and the blocking readers hold the calling thread until the read finishes.
 */
package ru.norveza.core.auth

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

/**
 * The delegate gives one shared store per process for this name, so all instances see the same
 * data.
 */
private val Context.sessionDataStore by preferencesDataStore(name = "vd_session")

/**
 * Хранит токен доступа, имя пользователя и флаг «запомнить меня»
 * в DataStore "vd_session".
 */
class SessionStore(private val context: Context) {

    private val tokenKey = stringPreferencesKey("access_token")
    private val usernameKey = stringPreferencesKey("username")
    private val rememberKey = booleanPreferencesKey("remember")

    suspend fun save(token: String, username: String, remember: Boolean) {
        // One edit writes all three keys atomically.
        context.sessionDataStore.edit {
            it[tokenKey] = token
            it[usernameKey] = username
            it[rememberKey] = remember
        }
    }

    // Null when nothing was saved or after clear.
    suspend fun token(): String? =
        context.sessionDataStore.data.first()[tokenKey]

    suspend fun username(): String? =
        context.sessionDataStore.data.first()[usernameKey]

    // Drops every key, the remember flag included.
    suspend fun clear(): Preferences =
        context.sessionDataStore.edit { it.clear() }

    /** Синхронное значение токена — для вызова вне suspend. */
    fun tokenBlocking(): String? = runBlocking { token() }

    /** Синхронное значение имени пользователя — для вызова вне suspend. */
    fun usernameBlocking(): String? = runBlocking { username() }
}
