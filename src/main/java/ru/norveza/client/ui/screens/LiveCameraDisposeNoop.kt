/*
 * Disposal result for effects that have nothing to clean up.
 */
package ru.norveza.client.ui.screens

import androidx.compose.runtime.DisposableEffectResult

class LiveCameraDisposeNoop : DisposableEffectResult {
    override fun dispose() = Unit
}
