/*
 * Carries a notification's target, optional user id, title, body and category, which defaults to
 * admin.
 */
package ru.norveza.core.model

data class SendNotificationRequest(
    val target: String,
    val user_id: Long? = null,
    val title: String,
    val body: String,
    val category: String = "admin"
)
