/*
 * Fills a 16:9 full-width area for archive playback. When a player is present, it hands the player
 * to ZoomablePlayer. When there is none, it shows a spinner while loading is true and a muted text
 * message otherwise.
 */
package ru.norveza.client.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.media3.exoplayer.ExoPlayer

import ru.norveza.client.ui.components.ZoomablePlayer
import ru.norveza.core.ui.VdColors

/** Exoplayer-блок в боксе 16:9. */
internal class CameraArchivePlayerContent(
    private val player: ExoPlayer?,
    private val loading: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(
      scope: ColumnScope,
  ) {
    // player is a constructor value, but loading is state, so the spinner and text can swap
    // without a new instance, while showing video needs one.
    if (player == null) {
      Box(
          modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
          contentAlignment = Alignment.Center,
      ) {
        if (loading.value) {
          CircularProgressIndicator(color = VdColors.clientBlue)
        } else {
          Text(
              "\u0420\u045c\u0420\u00b5\u0421\u201a \u0420\u00b0\u0421\u0402\u0421\u2026\u0420\u0451\u0420\u0406\u0420\u00b0 \u0420\u0491\u0420\u00bb\u0421\u040f \u0420\u0406\u0420\u0455\u0421\u0403\u0420\u0457\u0421\u0402\u0420\u0455\u0420\u0451\u0420\u00b7\u0420\u0406\u0420\u00b5\u0420\u0491\u0420\u00b5\u0420\u0405\u0420\u0451\u0421\u040f",
              color = VdColors.muted,
          )
        }
      }
    } else {
      // This uses the same width and aspect modifier as the placeholder box, so the area keeps its
      // height when the video replaces the placeholder.
      ZoomablePlayer(
          player = player,
          modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
      )
    }
  }
}
