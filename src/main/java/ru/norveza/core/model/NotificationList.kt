/*
 * Bundles app notifications with their unread count, which is zero when not given.
 */
package ru.norveza.core.model

data class NotificationList(
    val notifications: List<AppNotification>,
    val unread_count: Int = 0,
)
