package ru.norveza.client.ui.screens

/**
 * Internal, so the screens of this module share it.
 */
internal enum class CameraPage { LIST, LIVE, ARCHIVE }
