package ru.norveza.core.util

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Helpers that present ISO-8601 timestamps in the user's device local time zone.
 *
 * Parsing is tolerant: it handles an offset-qualified instant ("2026-07-16T13:34:05+03:00"), a
 * Z-suffixed instant ("2026-07-16T13:34:05Z"), and a bare local date-time
 * ("2026-07-16T13:34:05", interpreted as UTC). A `null`/blank value or an unparseable string
 * yields an empty string / the raw input, so a UI cell never crashes on bad data.
 */
object DateTimeUi {

    /**
     * Fixed locale, so the digits and pattern do not depend on device settings.
     */
    private val locale: Locale = Locale.forLanguageTag("ru-RU")
    private val dateTimeFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss", locale)
    private val timeFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("HH:mm:ss", locale)

    private fun toInstant(raw: String): Instant? {
        val value = raw.trim()
        if (value.isEmpty()) return null
        // Order matters: OffsetDateTime goes first because it takes both "+03:00" and "Z";
        // Instant.parse only covers Z-suffixed values, and LocalDateTime comes last so an offset
        // is never dropped. Each step swallows its own parse error.
        return runCatching { OffsetDateTime.parse(value).toInstant() }.getOrNull()
            ?: runCatching { Instant.parse(value) }.getOrNull()
            ?: runCatching { LocalDateTime.parse(value).toInstant(ZoneOffset.UTC) }.getOrNull()
    }

    /**
     * Formats a raw timestamp into the device's default time zone as `dd.MM.yyyy HH:mm:ss`.
     *
     * - `null` or blank input → `""`
     * - unparseable input → the raw input string (defensive, never throws)
     */
    fun formatLocal(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        // The raw text is passed back untrimmed, exactly as received, when none of the three
        // formats match.
        val instant = toInstant(raw) ?: return raw
        // The zone is read on every call, so a time-zone change on the device shows up at once.
        // For example, "2026-07-16T10:34:05Z" in Europe/Moscow becomes "16.07.2026 13:34:05".
        return instant.atZone(ZoneId.systemDefault()).format(dateTimeFormatter)
    }

    /**
     * Formats a raw timestamp into the device's default time zone as `HH:mm:ss` only.
     *
     * - `null` or blank input → `""`
     * - unparseable input → the raw input string (defensive, never throws)
     */
    fun formatTimeLocal(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        val instant = toInstant(raw) ?: return raw
        return instant.atZone(ZoneId.systemDefault()).format(timeFormatter)
    }

    /** The device's IANA time-zone name, e.g. "Europe/Berlin". */
    fun deviceZoneId(): String = ZoneId.systemDefault().id
}
