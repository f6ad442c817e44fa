/*
 * Carries a single action name as the body of a system action request.
 */
package ru.norveza.core.model

data class SystemActionRequest(
    val action: String,
)
