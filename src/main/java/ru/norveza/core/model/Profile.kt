/*
 * Describes a user account: identity, contact and install details, balance in kopecks, status
 * flags, camera count and debt days.
 */
package ru.norveza.core.model

import com.google.gson.JsonObject

data class Profile(
    val id: Long,
    val name: String?,
    val username: String,
    val account_number: String?,
    val balance_kopecks: Long = 0,
    val client_type: String? = null,
    val full_name: String? = null,
    val organization_name: String? = null,
    val inn: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val install_address: String? = null,
    val is_active: Boolean = true,
    val is_banned: Boolean = false,
    val is_admin: Boolean = false,
    val camera_count: Int = 0,
    val debt_days: Int = 0,
    val financial: JsonObject? = null,
)
