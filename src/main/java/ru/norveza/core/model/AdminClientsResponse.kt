/*
 * Wraps the admin client list; unlike the other list wrappers, it has no empty default and must
 * always be passed.
 */
package ru.norveza.core.model

data class AdminClientsResponse(val clients: List<AdminClient>)
