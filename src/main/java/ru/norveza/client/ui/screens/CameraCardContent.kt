/*
 * Draws one camera card from a Camera and two click callbacks held as constructor values. Calling
 * it inside a ColumnScope lays out a top row with a snapshot beside a text column (name, fallback
 * description and online status) and a bottom row of two equal buttons. The buttons pass the same
 * Camera back through onLive or onArchive. Apart from two remembered click lambdas, it keeps no
 * state of its own.
 */
package ru.norveza.client.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.norveza.core.model.Camera
import ru.norveza.core.ui.CameraSnapshot
import ru.norveza.core.ui.VdColors

/**
 * Тело карточки камеры: превью, название, описание, статус и кнопки просмотра онлайн/архива.
 */
class CameraCardContent(
    private val camera: Camera,
    private val onLive: (Camera) -> Unit,
    private val onArchive: (Camera) -> Unit,
) {
    /**
     * As a member extension on ColumnScope, this operator can only be called where both a
     * CameraCardContent and a ColumnScope receiver are in scope, for example inside a Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column {
            Row(
                modifier = Modifier.padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The snapshot is looked up by camera.id and has a fixed 112 by 74 dp size with 10
                // dp rounded corners, so every card's preview is the same size.
                CameraSnapshot(
                    camera.id,
                    Modifier
                        .width(112.dp)
                        .height(74.dp)
                        .clip(RoundedCornerShape(10.dp)),
                )
                Spacer(Modifier.width(10.dp))
                // Weight 1f gives this column all the width left after the snapshot and the 10 dp
                // spacer, so long text is ellipsized rather than pushing the row wider.
                Column(Modifier.weight(1f)) {
                    Text(
                        camera.name,
                        color = VdColors.lightText,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Описание, иначе название тарифа, иначе глубина архива в днях
                    Text(
                        camera.description ?: camera.tariff_name
                            ?: "\u0420\u0452\u0421\u0402\u0421\u2026\u0420\u0451\u0420\u0406 ${camera.archive_days} \u0420\u0491\u0420\u0405.",
                        color = VdColors.lightMuted,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(5.dp))
                    // The dot and the label below both use this one color, so they always change
                    // together when camera.online flips.
                    val statusColor = if (camera.online) VdColors.green else VdColors.red
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A 7 dp corner radius on a 7 dp box is more than half its side, so the
                        // dot renders as a full circle.
                        Box(
                            Modifier
                                .size(7.dp)
                                .clip(RoundedCornerShape(7.dp))
                                .background(statusColor),
                        )
                        Spacer(Modifier.width(5.dp))
                        // The label text is picked by the same online flag as the dot color.
                        Text(
                            if (camera.online) "\u0420\u045b\u0420\u0405\u0420\u00bb\u0420\u00b0\u0420\u2116\u0420\u0405" else "\u0420\u045b\u0421\u201e\u0420\u00bb\u0420\u00b0\u0420\u2116\u0420\u0405",
                            color = statusColor,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            // The top edge has no padding because the row above already ends with 8 dp of bottom
            // padding. Both buttons have weight 1f, so they split the width equally around the 8
            // dp gap.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 8.dp, end = 8.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Keying on onLive and camera keeps the same lambda across recompositions. A new
                // one is built only when either the callback or the camera changes, so the button
                // never calls a stale camera.
                val onLiveClick = remember(onLive, camera) { { onLive(camera) } }
                Button(
                    onLiveClick,
                    Modifier.weight(1f).height(42.dp),
                    shape = RoundedCornerShape(10.dp),
                ) { Text("Смотреть онлайн") }
                // Built the same way as the live handler. This button is outlined and uses
                // clientBlue for its content color.
                val onArchiveClick = remember(onArchive, camera) { { onArchive(camera) } }
                OutlinedButton(
                    onArchiveClick,
                    Modifier.weight(1f).height(42.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = VdColors.clientBlue),
                ) { Text("Архив") }
            }
        }
    }
}
