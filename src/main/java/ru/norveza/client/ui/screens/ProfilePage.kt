package ru.norveza.client.ui.screens

/**
 * Internal, so the screens of this module share it.
 */
internal enum class ProfilePage { PROFILE, SUPPORT_LIST, SUPPORT_CHAT }
