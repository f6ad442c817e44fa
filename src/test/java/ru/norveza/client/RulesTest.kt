/*
 * Calls the reading and formatting helpers directly, except for archive replies, which go through
 * ClientRepository to a mock server. Tests that depend on the default time zone set it themselves,
 * and an After hook restores the old one.
 */
package ru.norveza.client

import android.content.Context
import java.time.ZoneId
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.norveza.client.data.ArchiveItem
import ru.norveza.client.data.ClientRepository
import ru.norveza.client.ui.screens.mergeArchiveIntervals
import ru.norveza.core.push.PushNotificationState
import ru.norveza.core.util.DateTimeUi

/** The rules under the jobs: archive parsing, the timeline, times, the shown-notification marker. */
class RulesTest : AppTest() {
    /**
     * Read when the test instance is created, before any test changes the default zone.
     */
    private val zone = TimeZone.getDefault()

    @After fun restoreZone() = TimeZone.setDefault(zone)

    private fun archive(body: String) = run {
        startMock(mapOf("video-archive/segments" to (200 to body)))
        runBlocking { ClientRepository(app).archive(1, "2026-12-18") }
    }

    @Test
    fun archiveReadsArraysAndObjectsWithAnyOfTheThreeKeys() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val segment = """{"start_time":"2026-12-18T10:00:00Z","url":"u1"}"""
        assertEquals(listOf("u1"), archive("[$segment]").items.map { it.url })
        for (key in listOf("segments", "files", "items")) {
            val day = archive("""{"camera":"Двор","timezone":"","archive_days_limit":7,"$key":[$segment]}""")
            assertEquals(listOf("u1"), day.items.map { it.url })
            assertEquals("Двор", day.cameraName)
            assertEquals(7, day.archiveDaysLimit)
            // The reply's timezone is empty, so the device zone set above, UTC, is used.
            assertEquals("UTC", day.timezone)
        }
        assertEquals(0, archive("""{"other":[$segment]}""").items.size)
        // An object with none of the three keys and an empty body both give no items rather than
        // an error.
        assertEquals(0, archive("").items.size)
    }

    @Test
    fun archiveSegmentsTimesDurationsAndOrder() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"))
        val items = archive("""[
            {"start_time":"2026-12-18T10:00:00Z","end_time":"2026-12-18T10:00:30Z","file_url":"b"},
            {"start_time":"2026-12-18T09:00:00+03:00","duration_seconds":120,"stream_url":"a"},
            {"file_time":"cam_12-30-05.mp4","url":"c"},
            {"start_time":"2026-12-18T11:00:00Z"}
        ]""").items
        // Moscow is UTC+3, so b's 10:00Z is 13:00, or 46800 s; a's 09:00+03:00 is 32400 s; and c's
        // file name gives 12*3600+30*60+5 = 45005. The order c, a, b is therefore not by second of
        // day. The fourth segment, which has no url, is left out.
        assertEquals(listOf("c", "a", "b"), items.map { it.url })
        assertEquals(listOf(45005, 9 * 3600, 13 * 3600), items.map { it.secondOfDay })
        // c has neither a duration nor an end time and gets 10 seconds; b's 30 is its end minus
        // its start.
        assertEquals(listOf(10, 120, 30), items.map { it.durationSeconds })
        assertEquals(listOf("cam_12-30-05.mp4", "09:00", "13:00"), items.map { it.label })
        assertEquals("2026-12-18T09:00:00+03:00", items[1].time)
    }

    @Test
    fun timelineMergesSegmentsWithGapsOfUpToTwoSeconds() {
        fun item(start: Int, duration: Int) = ArchiveItem("", "", "", duration, secondOfDay = start)
        assertEquals(emptyList<Pair<Int, Int>>(), mergeArchiveIntervals(emptyList()))
        // After sorting, 0–10 and 12–22 join across their 2 s gap into 0–22, and 30–40 stays apart
        // after an 8 s gap. The last segment, 86390 plus 60, is cut at the end of the day, 86400.
        assertEquals(
            listOf(0 to 22, 30 to 40, 86_390 to 86_400),
            mergeArchiveIntervals(listOf(item(30, 10), item(12, 10), item(0, 10), item(86_390, 60))),
        )
    }

    @Test
    fun timesAreShownInTheDeviceZone() {
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneId.of("Europe/Moscow")))
        assertEquals("16.07.2026 13:34:05", DateTimeUi.formatLocal("2026-07-16T10:34:05Z"))
        // A time with no offset is taken as UTC, so 10:34:05 becomes 13:34:05 in Moscow.
        assertEquals("13:34:05", DateTimeUi.formatTimeLocal("2026-07-16T10:34:05"))
        assertEquals("", DateTimeUi.formatLocal(" "))
        assertEquals("вчера", DateTimeUi.formatTimeLocal("вчера"))
        assertEquals("Europe/Moscow", DateTimeUi.deviceZoneId())
    }

    @Test
    fun markerMovesForwardOnlyAndMigrationKeepsNewerProgress() {
        val prefs = app.getSharedPreferences("p", Context.MODE_PRIVATE)
        PushNotificationState.markShown(app, "p", "last", "anna", 5)
        PushNotificationState.markShown(app, "p", "last", "anna", 3)
        assertEquals(5L, PushNotificationState.lastShownId(app, "p", "last", "anna"))
        prefs.edit().putLong("last_legacy", 9).commit()
        PushNotificationState.migrateLegacyMarker(app, "p", "last", "anna", "legacy")
        // Anna already has a marker, so the legacy 9 is ignored even though it is larger.
        assertEquals(5L, PushNotificationState.lastShownId(app, "p", "last", "anna"))
        PushNotificationState.migrateLegacyMarker(app, "p", "last", "boris", "legacy")
        // Boris has no marker and takes the legacy value; with no legacy key under the given
        // suffix, Vera's marker stays 0.
        assertEquals(9L, PushNotificationState.lastShownId(app, "p", "last", "boris"))
        PushNotificationState.migrateLegacyMarker(app, "p", "last", "vera", "none")
        assertEquals(0L, PushNotificationState.lastShownId(app, "p", "last", "vera"))
    }
}
