/*
 * Pairs a subject with message text for a new support ticket.
 */
package ru.norveza.core.model

data class SupportTicketCreate(val subject: String, val message: String)
