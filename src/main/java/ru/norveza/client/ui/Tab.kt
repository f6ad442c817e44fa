/*
 * Declares the client's four top-level navigation tabs.
 */
package ru.norveza.client.ui

enum class Tab { HOME, CAMERAS, NOTIFICATIONS, PROFILE }
