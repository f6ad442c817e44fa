/*
 * Draws the date bar of a camera archive screen. Its arrow buttons move the shared selected date
 * back or forward by one day, and its calendar button raises a flag for a date picker. The middle
 * column shows a date label and a timezone label. All changeable state comes in as MutableState
 * objects owned by the caller, so clicks here write to them and the caller reacts.
 */
package ru.norveza.client.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import java.time.LocalDate

import ru.norveza.client.data.ArchiveDay
import ru.norveza.core.ui.VdColors
import ru.norveza.core.util.DateTimeUi

/** Навигация по датам. */
internal class CameraArchiveDateControls(
    private val today: LocalDate,
    private val selectedDate: MutableState<LocalDate>,
    private val displayDate: String,
    private val archiveDay: MutableState<ArchiveDay>,
    private val showDatePicker: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(
      scope: ColumnScope,
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      IconButton(
          onClick = { selectedDate.value = selectedDate.value.minusDays(1) },
          content = { Icon(Icons.Filled.KeyboardArrowLeft, contentDescription = null) },
      )
      Column(
          modifier = Modifier.weight(1f),
          horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // displayDate is a fixed constructor string, so it changes only when the caller builds a
        // new instance with a new string; changing selectedDate alone does not update it.
        Text(displayDate, style = MaterialTheme.typography.titleMedium)
        // A blank timezone, whether empty or whitespace only, falls back to the device zone id, so
        // the label is never empty.
        Text(
            text = archiveDay.value
                .timezone
                .takeIf { it.isNotBlank() }
                ?: DateTimeUi.deviceZoneId(),
            color = VdColors.muted,
            style = MaterialTheme.typography.labelSmall,
        )
      }
      // This button only sets the flag to true; showing the picker and resetting the flag depend
      // on whoever reads showDatePicker.
      IconButton(
          onClick = { showDatePicker.value = true },
          content = { Icon(Icons.Filled.DateRange, contentDescription = null) },
      )
      // The button is enabled only while the selected date is before today. If yesterday is
      // selected, one press moves the date to today and the button then turns off, so it cannot
      // step into the future.
      IconButton(
          onClick = { selectedDate.value = selectedDate.value.plusDays(1) },
          enabled = selectedDate.value < today,
          content = { Icon(Icons.Filled.KeyboardArrowRight, contentDescription = null) },
      )
    }
  }
}
