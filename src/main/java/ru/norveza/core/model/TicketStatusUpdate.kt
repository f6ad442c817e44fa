/*
 * Requests a new ticket status, optionally with a new priority.
 */
package ru.norveza.core.model

/**
 * Priority defaults to null, so a caller can change the status alone.
 */
data class TicketStatusUpdate(
    val status: String,
    val priority: String? = null,
)
