package ru.norveza.client.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.roundToInt
import ru.norveza.client.data.ArchiveItem
import ru.norveza.core.ui.VdColors

@Composable
fun ColumnScope.CameraArchiveContent(
    segments: List<ArchiveItem>,
    player: ExoPlayer,
    cursorSeconds: MutableFloatState,
    dragging: MutableState<Boolean>,
    noArchiveAtCursor: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            Text("\u0420\u0401\u0420\u0454\u0420\u00b0\u0420\u00bb\u0420\u00b0 \u0420\u00b0\u0421\u0402\u0421\u2026\u0420\u0451\u0420\u0406\u0420\u00b0", fontWeight = FontWeight.SemiBold)
            // The subtitle depends only on whether the day has any segments, not on the cursor.
            Text(
                if (segments.isEmpty()) "\u0420\u2014\u0420\u00b0 \u0420\u0406\u0421\u2039\u0420\u00b1\u0421\u0402\u0420\u00b0\u0420\u0405\u0420\u0405\u0421\u2039\u0420\u2116 \u0420\u0491\u0420\u00b5\u0420\u0405\u0421\u040a \u0420\u00b7\u0420\u00b0\u0420\u0457\u0420\u0451\u0421\u0403\u0420\u00b5\u0420\u2116 \u0420\u0405\u0420\u00b5\u0421\u201a" else "\u0420\u2014\u0420\u00b5\u0420\u00bb\u0421\u2018\u0420\u0405\u0421\u2039\u0420\u0458 \u0420\u0455\u0421\u201a\u0420\u0458\u0420\u00b5\u0421\u2021\u0420\u00b5\u0420\u0405\u0420\u0455 \u0420\u0406\u0421\u0402\u0420\u00b5\u0420\u0458\u0421\u040f \u0421\u0403 \u0420\u00b7\u0420\u00b0\u0420\u0457\u0420\u0451\u0421\u0403\u0421\u040a\u0421\u040b",
                color = VdColors.muted,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The label rounds the same way as the seek, so it shows the second that release will
        // target.
        Text(
            secondOfDayLabel(cursorSeconds.value.roundToInt()),
            color = VdColors.clientBlue,
            fontWeight = FontWeight.Bold
        )
    }
    Spacer(Modifier.height(8.dp))
    ArchiveTimeline(
        segments = segments,
        selectedSecond = cursorSeconds.value,
        onValue = { sec ->
            dragging.value = true
            cursorSeconds.value = sec
            noArchiveAtCursor.value = false
        },
        onValueFinished = {
            dragging.value = false
            val sec = cursorSeconds.value.roundToInt()
            seekToDaySecond(segments, player, cursorSeconds, noArchiveAtCursor, sec)
        }
    )
    // The warning shows only while the flag is set.
    if (noArchiveAtCursor.value) {
        Text(
            "\u0420\u2019 \u0420\u0406\u0421\u2039\u0420\u00b1\u0421\u0402\u0420\u00b0\u0420\u0405\u0420\u0405\u0420\u0455\u0420\u00b5 \u0420\u0406\u0421\u0402\u0420\u00b5\u0420\u0458\u0421\u040f \u0420\u00b7\u0420\u00b0\u0420\u0457\u0420\u0451\u0421\u0403\u0420\u0451 \u0420\u0405\u0420\u00b5\u0421\u201a",
            color = VdColors.red,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
