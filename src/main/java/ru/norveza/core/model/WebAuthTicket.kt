/*
 * Holds a ticket string together with its expiry value and a URL.
 */
package ru.norveza.core.model

data class WebAuthTicket(
    val ticket: String,
    val expires_in: Int,
    val url: String,
)
