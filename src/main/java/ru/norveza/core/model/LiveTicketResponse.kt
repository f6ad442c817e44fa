/*
 * Holds a live-stream ticket reply; Gson maps the snake_case keys onto camelCase properties, while
 * stream, ticket and transport match by their own names.
 */
package ru.norveza.core.model

import com.google.gson.annotations.SerializedName

data class LiveTicketResponse(
    @SerializedName("camera_id")
    val cameraId: Long,
    @SerializedName("camera_name")
    val cameraName: String,
    val stream: String,
    val ticket: String,
    @SerializedName("expires_in")
    val expiresIn: Int,
    @SerializedName("ws_url")
    val wsUrl: String,
    val transport: String
)
