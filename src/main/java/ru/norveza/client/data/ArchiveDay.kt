/*
 * Groups archive items for a camera; timezone defaults to the device's zone ID.
 */
package ru.norveza.client.data

import ru.norveza.core.util.DateTimeUi

data class ArchiveDay(
    val cameraName: String? = null,
    val timezone: String = DateTimeUi.deviceZoneId(),
    val archiveDaysLimit: Int = 0,
    val items: List<ArchiveItem> = emptyList()
)
