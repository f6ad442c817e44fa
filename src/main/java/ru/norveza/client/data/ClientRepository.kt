/*
 * Wraps the network API for the client app and holds the session taken from the same ApiClient.
 * Login saves the token before it asks for the profile. Admin accounts are turned away by clearing
 * the session again. Push registration is tied to login and logout. Most other calls pass straight
 * to the API. The archive loader reads a day's segments from either a bare JSON array or an object
 * that wraps it, keeps the entries that have a URL, and sorts them by start instant and then by
 * second of day.
 */
package ru.norveza.client.data

import android.content.Context
import com.google.gson.JsonObject
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject
import ru.norveza.core.auth.SessionStore
import ru.norveza.core.model.Camera
import ru.norveza.core.model.DashboardSummary
import ru.norveza.core.model.LiveTicketResponse
import ru.norveza.core.model.NotificationList
import ru.norveza.core.model.Profile
import ru.norveza.core.model.SupportMessage
import ru.norveza.core.model.SupportMessageCreate
import ru.norveza.core.model.SupportTicket
import ru.norveza.core.model.SupportTicketCreate
import ru.norveza.core.model.TicketList
import ru.norveza.core.network.ApiClient
import ru.norveza.core.network.VdApi
import ru.norveza.core.push.PushRegistrationManager
import ru.norveza.core.util.DateTimeUi

class ClientRepository(context: Context) {
    private val appContext = context.applicationContext
    private val apiClient = ApiClient(appContext)
    val session: SessionStore = apiClient.session
    private val api: VdApi = apiClient.api
    suspend fun login(username: String, password: String, remember: Boolean): Profile {
        val token = api.login(username, password, remember)
        // The token is stored before api.profile() runs, so the profile request goes out through
        // an ApiClient whose session already holds it.
        session.save(token.access_token, username, remember)
        val profile = api.profile()
        if (!profile.is_admin) {
            PushRegistrationManager.onLogin(appContext)
            return profile
        }
        // For an admin profile the token saved above is removed and login fails with an exception,
        // so push registration never runs for admins.
        session.clear()
        throw IllegalStateException("Для администратора используйте приложение ВД-КОНТРОЛЬ Админ")
    }
    suspend fun logout() {
        // Push deregistration runs first, while the session still holds the token.
        PushRegistrationManager.beforeLogout(appContext)
        session.clear()
    }
    suspend fun profile(): Profile = api.profile()
    suspend fun cameras(): List<Camera> = api.myCameras()
    suspend fun dashboard(): DashboardSummary = api.dashboard()
    suspend fun liveTicket(cameraId: Long): LiveTicketResponse = api.liveTicket(cameraId)
    suspend fun notifications(): NotificationList = api.notifications()
    suspend fun readNotification(id: Long): JsonObject = api.readNotification(id)
    suspend fun clearNotifications(): JsonObject = api.clearNotifications()
    suspend fun webPaymentUrl(): String = api.webAuthTicket().url
    suspend fun tickets(): TicketList = api.tickets()
    suspend fun createTicket(subject: String, message: String): SupportTicket =
        api.createTicket(SupportTicketCreate(subject, message))
    suspend fun ticket(id: Long): SupportTicket = api.ticket(id)
    suspend fun sendMessage(id: Long, text: String): SupportMessage =
        api.sendTicketMessage(id, SupportMessageCreate(text))

    /**
     * Загружает сегменты архива за день. Время начала сегментов переводится
     * в часовой пояс устройства; сегменты без ссылки пропускаются.
     */
    suspend fun archive(cameraId: Long, date: String): ArchiveDay {
        val deviceZone = DateTimeUi.deviceZoneId()
        val response = api.archiveSegments(cameraId, date, deviceZone)
        if (!response.isSuccessful) throw IllegalStateException("Архив: HTTP ${response.code()}")
        val text = response.body()?.string().orEmpty()
        // An empty body gives an empty day in the device zone instead of an error.
        if (text.isBlank()) return ArchiveDay(timezone = deviceZone)

        val arr: JSONArray
        var cameraName: String? = null
        var zone = deviceZone
        var archiveDaysLimit = 0

        // A bare array carries no camera name, zone or day limit, so the defaults declared above
        // stay in place.
        if (text.trimStart().startsWith("[")) {
            arr = JSONArray(text)
        } else {
            val root = JSONObject(text)
            cameraName = root.optString("camera").ifBlank { null }
            archiveDaysLimit = root.optInt("archive_days_limit", 0)
            // This zone is only copied into the result. Start times below are still converted with
            // the device zone.
            zone = root.optString("timezone", deviceZone).ifBlank { deviceZone }
            arr = when {
                root.has("segments") -> root.getJSONArray("segments")
                root.has("files") -> root.getJSONArray("files")
                root.has("items") -> root.getJSONArray("items")
                else -> JSONArray()
            }
        }

        // An unknown zone id falls back to the system default zone.
        val zoneId = runCatching { ZoneId.of(deviceZone) }.getOrDefault(ZoneId.systemDefault())
        val items = (0 until arr.length()).mapNotNull { i ->
            val o = arr.getJSONObject(i)
            // Each optString fallback applies only when its key is absent, so the first present
            // key wins even if its value is empty.
            val startRaw = o.optString(
                "start_time_local",
                o.optString(
                    "start_time",
                    o.optString("file_time", o.optString("time"))
                )
            )
            val endRaw = o.optString("end_time_local", o.optString("end_time"))
            val url = o.optString("url", o.optString("file_url", o.optString("stream_url")))
            // Entries without any URL are dropped.
            if (url.isBlank()) return@mapNotNull null

            val instant = parseInstant(startRaw)
            val local = instant?.atZone(zoneId)
            // When the start cannot be parsed as an instant, the clock time is pulled from the raw
            // text instead.
            val secondOfDay = local?.toLocalTime()?.toSecondOfDay()
                ?: parseSecondOfDay(startRaw)
            // An explicit duration_seconds wins. Otherwise the duration is inferred from start and
            // end. Either way it is at least 1.
            val duration = o.optInt(
                "duration_seconds",
                inferDurationSeconds(startRaw, endRaw)
            ).coerceAtLeast(1)
            // take(8) keeps HH:mm:ss and drops fractions. LocalTime prints "10:15" when the
            // seconds are zero, which is shorter than 8 characters and is kept whole.
            val labelTime = local?.toLocalTime()?.toString()?.take(8)
                ?: o.optString("display_time", startRaw)

            ArchiveItem(
                time = startRaw,
                label = labelTime,
                url = url,
                durationSeconds = duration,
                startEpochMillis = instant?.toEpochMilli() ?: 0L,
                secondOfDay = secondOfDay.coerceIn(0, 86399),
            )
        }.sortedWith(compareBy<ArchiveItem> { it.startEpochMillis }.thenBy { it.secondOfDay })

        return ArchiveDay(
            cameraName = cameraName,
            timezone = zone,
            archiveDaysLimit = archiveDaysLimit,
            items = items,
        )
    }

    /**
     * Tries a string with an offset, then a UTC instant, then a local date-time read as UTC. It
     * returns null when all three fail.
     */
    private fun parseInstant(raw: String?): Instant? {
        if (raw.isNullOrBlank()) return null
        return runCatching { OffsetDateTime.parse(raw).toInstant() }.getOrNull()
            ?: runCatching { Instant.parse(raw) }.getOrNull()
            ?: runCatching { LocalDateTime.parse(raw).toInstant(ZoneOffset.UTC) }.getOrNull()
    }

    private fun parseSecondOfDay(raw: String): Int {
        // Takes the first three two-digit groups joined by colon, underscore or dash. For example,
        // "10_15_30" gives 10*3600 + 15*60 + 30 = 36930. Text with no match gives 0.
        val m = Regex("T?(\\d{2})[:_-](\\d{2})[:_-](\\d{2})").find(raw) ?: return 0
        val h = m.groupValues[1].toIntOrNull() ?: 0
        val min = m.groupValues[2].toIntOrNull() ?: 0
        val s = m.groupValues[3].toIntOrNull() ?: 0
        return h * 3600 + min * 60 + s
    }

    private fun inferDurationSeconds(start: String, end: String): Int {
        // If either end cannot be parsed, the duration defaults to 10 seconds. Negative or
        // sub-second gaps are clamped to 1.
        val startInstant = parseInstant(start) ?: return 10
        val endInstant = parseInstant(end) ?: return 10
        return ((endInstant.toEpochMilli() - startInstant.toEpochMilli()) / 1000L)
            .toInt()
            .coerceAtLeast(1)
    }
}
