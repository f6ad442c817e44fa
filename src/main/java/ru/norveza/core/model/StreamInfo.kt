/*
 * Describes one stream path, whether it is ready, and its optional raw JSON source object.
 */
package ru.norveza.core.model

import com.google.gson.JsonObject

data class StreamInfo(
    val path: String,
    val ready: Boolean,
    val source: JsonObject? = null
)
