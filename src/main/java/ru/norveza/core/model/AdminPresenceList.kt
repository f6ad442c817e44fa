/*
 * Holds presence entries for admins; the list defaults to empty when none are passed.
 */
package ru.norveza.core.model

data class AdminPresenceList(val admins: List<AdminPresence> = emptyList())
