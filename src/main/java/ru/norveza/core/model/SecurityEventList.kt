/*
 * Wraps a list of security events, which is empty by default.
 */
package ru.norveza.core.model

data class SecurityEventList(
    val events: List<SecurityEvent> = emptyList(),
)
