package ru.norveza.core.config

object ApiConfig {
    /**
     * Base URL ends in a slash so relative paths resolve under api/v1.
     */
    const val API_BASE = "https://service-host.example/api/v1/"
    const val SITE_BASE = "https://service-host.example/"
}
