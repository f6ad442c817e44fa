package ru.norveza.core.config

object ApiConfig {
    /**
     * A run here points every host at this machine with -Dvd.server=http://127.0.0.1:PORT/ (README).
     */
    private val SERVER: String? = System.getProperty("vd.server")

    /**
     * Base URL ends in a slash so relative paths resolve under api/v1.
     */
    val API_BASE = "${SERVER ?: "https://service-host.example/"}api/v1/"
    val SITE_BASE = SERVER ?: "https://service-host.example/"
    /** The go2rtc host of the live streams. */
    val LIVE_BASE = SERVER ?: "https://video-host.example:18443/"
}
