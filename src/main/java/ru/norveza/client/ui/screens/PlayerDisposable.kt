/*
 * Effect cleanup that releases the held ExoPlayer on dispose and does nothing when the player is
 * null.
 */
package ru.norveza.client.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class PlayerDisposable(
    private val player: ExoPlayer?,
) : DisposableEffectResult {
    override fun dispose() {
        player?.release()
    }
}
