/*
 * One security log entry with its time, source, severity, type and message, plus an optional IP
 * and username.
 */
package ru.norveza.core.model

data class SecurityEvent(
    val id: Long,
    val occurred_at: String,
    val source: String,
    val severity: String,
    val event_type: String,
    val remote_ip: String? = null,
    val username: String? = null,
    val message: String,
)
