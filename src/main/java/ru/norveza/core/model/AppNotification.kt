/*
 * One notification; read_at defaults to null, and every other field must be given.
 */
package ru.norveza.core.model

data class AppNotification(
    val id: Long,
    val title: String,
    val body: String,
    val category: String,
    val created_at: String,
    val read_at: String? = null,
)
