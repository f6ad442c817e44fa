/*
 * Wraps a list of support tickets in one object.
 */
package ru.norveza.core.model

/**
 * Unlike most of these models, tickets has no default, so it must always be supplied.
 */
data class TicketList(
    val tickets: List<SupportTicket>
)
