package ru.norveza.client.ui.screens

/**
 * Private, so only code in this file can use it.
 */
private enum class ProfilePage { PROFILE, SUPPORT_LIST, SUPPORT_CHAT }
