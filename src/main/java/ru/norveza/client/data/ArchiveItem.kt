/*
 * One archive entry; durationSeconds defaults to 10 when not given.
 */
package ru.norveza.client.data

data class ArchiveItem(
    val time: String,
    val label: String,
    val url: String,
    val durationSeconds: Int = 10,
    val startEpochMillis: Long = 0L,
    val secondOfDay: Int = 0
)
