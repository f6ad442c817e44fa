/*
 * Effect cleanup for the primary ExoPlayer that first detaches the given listener and then
 * releases the player.
 */
package ru.norveza.client.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class LiveCameraPlayerDispose(
    private val primaryPlayer: ExoPlayer,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        primaryPlayer.removeListener(listener)
        primaryPlayer.release()
    }
}
