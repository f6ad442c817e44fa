/*
 * Records one support message with its sender, text, creation time, admin flag and optional
 * attachment.
 */
package ru.norveza.core.model

data class SupportMessage(
    val id: Long,
    val sender_user_id: Long,
    val sender_name: String?,
    val body: String,
    val created_at: String,
    val from_admin: Boolean = false,
    val attachment_url: String? = null
)
