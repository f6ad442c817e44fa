/*
 * Captures a camera and the live callback as a no-argument handler that passes that camera on.
 */
package ru.norveza.client.ui.screens

import ru.norveza.core.model.Camera

private class LiveClickAction(
    private val onLive: (Camera) -> Unit,
    private val camera: Camera,
) : () -> Unit {
    override fun invoke() {
        onLive(camera)
    }
}
