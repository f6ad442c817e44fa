/*
 * One client record for admin views: most text fields may be null, while balance, both status
 * flags and camera count have defaults.
 */
package ru.norveza.core.model

data class AdminClient(
    val id: Long,
    val account_number: String?,
    val username: String?,
    val client_type: String?,
    val full_name: String?,
    val organization_name: String?,
    val inn: String?,
    val phone: String?,
    val email: String?,
    val install_address: String?,
    val balance_kopecks: Long = 0,
    val is_active: Boolean = true,
    val is_banned: Boolean = false,
    val camera_count: Int = 0,
)
