/*
 * Holds a camera's identity, stream paths and URLs, tariff and archive settings, and online
 * status.
 */
package ru.norveza.core.model

/**
 * Only id and name must be given; every other field has a default.
 */
data class Camera(
    val id: Long,
    val name: String,
    val rtmp_path: String? = null,
    val rtmpPath: String? = null,
    val archive_days: Int = 0,
    val tariff_id: Long? = null,
    val tariff_name: String? = null,
    val description: String? = null,
    val online: Boolean = false,
    val status: String? = null,
    val snapshot_url: String? = null,
    val hls_url: String? = null,
    val hls_1080p_url: String? = null,
    val hls_420p_url: String? = null,
    val path: String? = null
)
