/*
 * Effect cleanup that releases the fallback ExoPlayer, if one exists, when the effect is disposed.
 */
package ru.norveza.client.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class LiveCameraFallbackDispose(
    private val fallbackPlayer: ExoPlayer?,
) : DisposableEffectResult {
    override fun dispose() {
        fallbackPlayer?.release()
    }
}
