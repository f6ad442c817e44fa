/*
 * Describes a support ticket with client details, subject, status, priority, timestamps,
 * assignment and its messages.
 */
package ru.norveza.core.model

/**
 * Unread counts are kept separately for client and admin and start at zero; messages default to
 * empty.
 */
data class SupportTicket(
    val id: Long,
    val user_id: Long,
    val account_number: String? = null,
    val client_name: String? = null,
    val subject: String,
    val status: String,
    val priority: String,
    val created_at: String,
    val updated_at: String,
    val unread_for_client: Int = 0,
    val unread_for_admin: Int = 0,
    val assigned_admin_id: Long? = null,
    val assigned_admin_name: String? = null,
    val messages: List<SupportMessage> = emptyList()
)
