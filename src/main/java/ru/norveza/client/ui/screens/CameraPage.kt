package ru.norveza.client.ui.screens

/**
 * Private, so only code in this file can use it.
 */
private enum class CameraPage { LIST, LIVE, ARCHIVE }
