/*
 * Holds a login reply's access token, token type and expiry value.
 */
package ru.norveza.core.model

data class LoginResponse(
    val access_token: String,
    val token_type: String,
    val expires_in: Long
)
