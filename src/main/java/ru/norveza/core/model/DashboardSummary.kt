/*
 * Holds dashboard counts of objects and cameras, each defaulting to zero.
 */
package ru.norveza.core.model

data class DashboardSummary(
    val objects_count: Int = 0,
    val cameras_count: Int = 0,
    val online_count: Int = 0,
    val offline_count: Int = 0
)
