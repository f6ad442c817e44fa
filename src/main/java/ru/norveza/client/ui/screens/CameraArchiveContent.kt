/*
 * Builds the archive-playback screen for one camera: a back header, a video card, date controls, a
 * loading bar, an error line, and a card with a day timeline that seeks the shared ExoPlayer. The
 * private overload lays out the page and passes the segment list, player and cursor states to the
 * public overload, which handles the timeline interaction. The cursor position is held as seconds
 * of the day in a MutableFloatState that both the time label and the timeline read. Dragging only
 * moves the cursor; the player is sought once, when the drag ends, through seekToDaySecond.
 */
package ru.norveza.client.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import java.time.LocalDate
import kotlin.math.roundToInt
import ru.norveza.client.data.ArchiveDay
import ru.norveza.client.data.ArchiveItem
import ru.norveza.core.model.Camera
import ru.norveza.core.ui.VdBackHeader
import ru.norveza.core.ui.VdColors
import ru.norveza.core.ui.VdDarkCard

/**
 * Renders the timeline block inside a ColumnScope. The caller owns all four state holders, so
 * changes made here are seen by anything else that reads them. An empty segments list still shows
 * the timeline; only the caption changes.
 */
@Composable
fun ColumnScope.CameraArchiveContent(
    segments: List<ArchiveItem>,
    player: ExoPlayer,
    cursorSeconds: MutableFloatState,
    dragging: MutableState<Boolean>,
    noArchiveAtCursor: MutableState<Boolean>,
) {
    // Title and caption sit at the start and the cursor time at the end, both vertically centred.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            Text("\u0420\u0401\u0420\u0454\u0420\u00b0\u0420\u00bb\u0420\u00b0 \u0420\u00b0\u0421\u0402\u0421\u2026\u0420\u0451\u0420\u0406\u0420\u00b0", fontWeight = FontWeight.SemiBold)
            // The caption is chosen by whether the day has any segments, so an empty list shows a
            // different message rather than hiding the row.
            Text(
                if (segments.isEmpty()) "\u0420\u2014\u0420\u00b0 \u0420\u0406\u0421\u2039\u0420\u00b1\u0421\u0402\u0420\u00b0\u0420\u0405\u0420\u0405\u0421\u2039\u0420\u2116 \u0420\u0491\u0420\u00b5\u0420\u0405\u0421\u040a \u0420\u00b7\u0420\u00b0\u0420\u0457\u0420\u0451\u0421\u0403\u0420\u00b5\u0420\u2116 \u0420\u0405\u0420\u00b5\u0421\u201a" else "\u0420\u2014\u0420\u00b5\u0420\u00bb\u0421\u2018\u0420\u0405\u0421\u2039\u0420\u0458 \u0420\u0455\u0421\u201a\u0420\u0458\u0420\u00b5\u0421\u2021\u0420\u00b5\u0420\u0405\u0420\u0455 \u0420\u0406\u0421\u0402\u0420\u00b5\u0420\u0458\u0421\u040f \u0421\u0403 \u0420\u00b7\u0420\u00b0\u0420\u0457\u0420\u0451\u0421\u0403\u0421\u040a\u0421\u040b",
                color = VdColors.muted,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The float cursor is rounded before formatting, so 3599.6 becomes 3600. That matches the
        // rounding applied when the drag finishes, so the label shows the same second the seek
        // will use.
        Text(
            secondOfDayLabel(cursorSeconds.value.roundToInt()),
            color = VdColors.clientBlue,
            fontWeight = FontWeight.Bold
        )
    }
    Spacer(Modifier.height(8.dp))
    // Each drag change sets dragging, moves the cursor and clears the no-archive warning, so an
    // earlier warning disappears while the user scrubs. On finish the flag is cleared and the
    // rounded second goes to seekToDaySecond together with the same segments, player, cursor and
    // warning state.
    ArchiveTimeline(
        segments = segments,
        value = cursorSeconds.value,
        onValueChange = { sec ->
            dragging.value = true
            cursorSeconds.value = sec
            noArchiveAtCursor.value = false
        },
        onValueChangeFinished = {
            dragging.value = false
            val sec = cursorSeconds.value.roundToInt()
            seekToDaySecond(segments, player, cursorSeconds, noArchiveAtCursor, sec)
        }
    )
    // The red warning shows only while the flag is true, and any drag movement clears it.
    if (noArchiveAtCursor.value) {
        Text(
            "\u0420\u2019 \u0420\u0406\u0421\u2039\u0420\u00b1\u0421\u0402\u0420\u00b0\u0420\u0405\u0420\u0405\u0420\u0455\u0420\u00b5 \u0420\u0406\u0421\u0402\u0420\u00b5\u0420\u0458\u0421\u040f \u0420\u00b7\u0420\u00b0\u0420\u0457\u0420\u0451\u0421\u0403\u0420\u0451 \u0420\u0405\u0420\u00b5\u0421\u201a",
            color = VdColors.red,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Lays out the whole archive page. Every piece of state is hoisted to the caller and passed
 * through, so this function keeps none of its own apart from the remembered scroll position.
 */
@Composable
private fun ColumnScope.CameraArchiveContent(
    camera: Camera,
    back: () -> Unit,
    player: ExoPlayer,
    loading: MutableState<Boolean>,
    today: LocalDate,
    selectedDate: MutableState<LocalDate>,
    selectedDateValue: String,
    archiveDay: MutableState<ArchiveDay>,
    showDatePicker: MutableState<Boolean>,
    error: MutableState<String?>,
    segments: List<ArchiveItem>,
    cursorSeconds: MutableFloatState,
    dragging: MutableState<Boolean>,
    noArchiveAtCursor: MutableState<Boolean>,
) {
    // The header shows a fixed title and the camera name, and back runs on its back action.
    VdBackHeader("\u0420\u0452\u0421\u0402\u0421\u2026\u0420\u0451\u0420\u0406", camera.name, onBack = back)
    // The page scrolls vertically as one column, with 10 dp between each card and message.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The black container sets the background behind the video area drawn by
        // CameraArchivePlayerContent.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(15.dp),
            colors = CardDefaults.cardColors(containerColor = Color.Black),
        ) { CameraArchivePlayerContent(player, loading)(this) }

        VdDarkCard(Modifier.fillMaxWidth()) {
            // The value returned by CameraArchiveDateControls is invoked with the card's receiver,
            // the same pattern as the player card. selectedDateValue goes in as the preformatted
            // display date.
            CameraArchiveDateControls(
                today = today,
                selectedDate = selectedDate,
                displayDate = selectedDateValue,
                archiveDay = archiveDay,
                showDatePicker = showDatePicker,
            )(this)
        }

        // This reads the same loading state that CameraArchivePlayerContent receives, so both reflect one
        // flag. The bar is absent while it is false.
        if (loading.value) {
            // No progress value is given, so the bar runs as an indeterminate indicator for as
            // long as loading stays true.
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = VdColors.clientBlue,
                trackColor = VdColors.navy3,
            )
        }
        // The error text appears only while error holds a non-null string; null removes it.
        error.value?.let {
            Text(it, color = VdColors.red)
        }

        VdDarkCard(Modifier.fillMaxWidth()) {
            // The named arguments match only the five-parameter public overload, so this call goes
            // there rather than back into this function.
            CameraArchiveContent(
                segments = segments,
                player = player,
                cursorSeconds = cursorSeconds,
                dragging = dragging,
                noArchiveAtCursor = noArchiveAtCursor,
            )
        }

        // A fixed help caption sits below the timeline card, in muted small type with slight
        // padding.
        Text(
            "\u0420\u201d\u0420\u0406\u0421\u0453\u0420\u0458\u0421\u040f \u0420\u0457\u0420\u00b0\u0420\u00bb\u0421\u040a\u0421\u2020\u0420\u00b0\u0420\u0458\u0420\u0451 \u0420\u0458\u0420\u0455\u0420\u00b6\u0420\u0405\u0420\u0455 \u0420\u0457\u0421\u0402\u0420\u0451\u0420\u00b1\u0420\u00bb\u0420\u0451\u0420\u00b7\u0420\u0451\u0421\u201a\u0421\u040a \u0420\u0451\u0420\u00bb\u0420\u0451 \u0420\u0455\u0421\u201a\u0420\u0491\u0420\u00b0\u0420\u00bb\u0420\u0451\u0421\u201a\u0421\u040a \u0420\u0451\u0420\u00b7\u0420\u0455\u0420\u00b1\u0421\u0402\u0420\u00b0\u0420\u00b6\u0420\u00b5\u0420\u0405\u0420\u0451\u0420\u00b5. \u0420\u0459\u0420\u0405\u0420\u0455\u0420\u0457\u0420\u0454\u0420\u00b0 \u0420\u0405\u0420\u00b0 \u0420\u0457\u0420\u00bb\u0420\u00b5\u0420\u00b5\u0421\u0402\u0420\u00b5 \u0420\u0455\u0421\u201a\u0420\u0454\u0421\u0402\u0421\u2039\u0420\u0406\u0420\u00b0\u0420\u00b5\u0421\u201a \u0420\u0457\u0420\u0455\u0420\u00bb\u0420\u0405\u0420\u0455\u0421\u040c\u0420\u0454\u0421\u0402\u0420\u00b0\u0420\u0405\u0420\u0405\u0421\u2039\u0420\u2116 \u0421\u0402\u0420\u00b5\u0420\u00b6\u0420\u0451\u0420\u0458 \u0421\u0403 \u0420\u00b0\u0420\u0406\u0421\u201a\u0420\u0455\u0420\u0458\u0420\u00b0\u0421\u201a\u0420\u0451\u0421\u2021\u0420\u00b5\u0421\u0403\u0420\u0454\u0420\u0451\u0420\u0458 \u0420\u0457\u0420\u0455\u0420\u0406\u0420\u0455\u0421\u0402\u0420\u0455\u0421\u201a\u0420\u0455\u0420\u0458.",
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
            color = VdColors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        // The trailing 18 dp spacer leaves room under the last caption when the page is scrolled
        // to its end.
        Spacer(Modifier.height(18.dp))
    }
}
