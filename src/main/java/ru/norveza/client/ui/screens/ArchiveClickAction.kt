/*
 * Captures a camera and the archive callback as a no-argument handler that passes that camera on.
 */
package ru.norveza.client.ui.screens

import ru.norveza.core.model.Camera

private class ArchiveClickAction(
    private val onArchive: (Camera) -> Unit,
    private val camera: Camera,
) : () -> Unit {
    override fun invoke() {
        onArchive(camera)
    }
}
