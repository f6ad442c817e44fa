/*
 * Request body that registers an installation for push, with the platform preset to android.
 */
package ru.norveza.core.model

data class PushRegisterRequest(
    val installation_id: String,
    val device_id: String? = null,
    val platform: String = "android",
)
