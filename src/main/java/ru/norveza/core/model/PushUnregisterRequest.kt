/*
 * Request body that removes the push registration for one installation identifier.
 */
package ru.norveza.core.model

data class PushUnregisterRequest(
    val installation_id: String,
)
