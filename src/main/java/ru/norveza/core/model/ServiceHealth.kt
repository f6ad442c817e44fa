/*
 * Holds a named service's status text and a health flag that defaults to false.
 */
package ru.norveza.core.model

data class ServiceHealth(
    val name: String,
    val status: String,
    val healthy: Boolean = false
)
