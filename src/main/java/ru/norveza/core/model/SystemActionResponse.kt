/*
 * Describes one system action by numeric id, action name and status string.
 */
package ru.norveza.core.model

data class SystemActionResponse(
    val id: Long,
    val action: String,
    val status: String,
)
