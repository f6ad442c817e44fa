/*
 * One admin chat entry with the author's id and name, its text, and its creation time as a string.
 */
package ru.norveza.core.model

data class AdminChatMessage(
    val id: Long,
    val admin_id: Long,
    val admin_name: String,
    val message: String,
    val created_at: String,
)
