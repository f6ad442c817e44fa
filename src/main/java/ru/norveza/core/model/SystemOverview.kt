/*
 * Holds a snapshot of host metrics along with service health and metric history, and every field
 * has a default so a partly filled snapshot can still be built.
 */
package ru.norveza.core.model

/**
 * Absent metrics read as zero or empty, so a zero here cannot be told apart from a missing value;
 * the units are in the names: MB, GB, bytes and seconds.
 */
data class SystemOverview(
    val captured_at: String? = null,
    val cpu_percent: Double = 0.0,
    val load1: Double = 0.0,
    val load5: Double = 0.0,
    val load15: Double = 0.0,
    val memory_total_mb: Long = 0,
    val memory_used_mb: Long = 0,
    val memory_percent: Double = 0.0,
    val disk_total_gb: Double = 0.0,
    val disk_used_gb: Double = 0.0,
    val disk_percent: Double = 0.0,
    val net_rx_bytes: Long = 0,
    val net_tx_bytes: Long = 0,
    val uptime_seconds: Long = 0,
    val security_last_24h: Int = 0,
    val services: List<ServiceHealth> = emptyList(),
    val history: List<MetricPoint> = emptyList(),
)
