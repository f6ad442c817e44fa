/*
 * Draws a card row with an icon tile, two lines of text and a button. The text shows the camera's
 * archive retention days and, when present, its tariff name. The button calls the archive callback
 * supplied at construction. Both the Camera and the callback are fixed when the object is created,
 * and invoke draws them on each composition.
 */
package ru.norveza.client.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.norveza.core.model.Camera
import ru.norveza.core.ui.VdColors
import ru.norveza.core.ui.VdIconTile

/** Card content: archive info for the camera and a button that opens the archive. */
class LiveCameraArchiveContent(
    private val archive: () -> Unit,
    private val camera: Camera,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(
            Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            VdIconTile(Icons.Outlined.Inventory2, VdColors.clientBlue)
            Spacer(Modifier.width(10.dp))
            // Weight 1f gives the text column whatever width the tile, spacer and button leave
            // over, which pushes the button to the row's end.
            Column(Modifier.weight(1f)) {
                Text(
                    "\u0420\u0452\u0421\u0402\u0421\u2026\u0420\u0451\u0420\u0406 \u0420\u00b7\u0420\u00b0\u0420\u0457\u0420\u0451\u0421\u0403\u0420\u00b5\u0420\u2116",
                    fontWeight = FontWeight.SemiBold,
                )
                // The tariff name and its separator are added only when tariff_name is non-null;
                // otherwise an empty string is appended, so archive_days 7 with no tariff shows
                // only the days.
                Text(
                    "\u0420\u0490\u0421\u0402\u0420\u00b0\u0420\u0405\u0420\u00b5\u0420\u0405\u0420\u0451\u0420\u00b5 ${camera.archive_days} \u0420\u0491\u0420\u0405." +
                        (camera.tariff_name?.let { " \u0432\u0402\u045e $it" } ?: ""),
                    color = VdColors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // A click only invokes the archive lambda, and what happens next is up to the caller.
            Button(onClick = archive, shape = RoundedCornerShape(10.dp)) { Text("Архив") }
        }
    }
}
