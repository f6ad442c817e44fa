/*
 * Holds one sample's capture time and its CPU, memory and disk percentages, which default to 0.0.
 */
package ru.norveza.core.model

data class MetricPoint(
    val captured_at: String,
    val cpu_percent: Double = 0.0,
    val memory_percent: Double = 0.0,
    val disk_percent: Double = 0.0
)
