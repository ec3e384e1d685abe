/*
 * Holds one day's delivered and failed counts, with a derived total and success rate.
 */
package com.example.ui.screens

data class DayTrend(
    val dayLabel: String,
    val fullDate: String,
    val timestamp: Long,
    val delivered: Int,
    val failed: Int
) {
    val total: Int get() = delivered + failed
    /**
     * The percentage truncates, so 2 of 3 gives 66, and a zero total gives 0.
     */
    val successRate: Int get() = if (total > 0) ((delivered.toFloat() / total) * 100).toInt() else 0
}
