/*
 * One admin's presence: an online flag plus the last-seen time, kept as a string.
 */
package ru.norveza.core.model

data class AdminPresence(
    val admin_id: Long,
    val admin_name: String,
    val online: Boolean,
    val last_seen: String,
)
