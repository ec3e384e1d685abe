package com.example.service

/**
 * Progress of the campaign the dispatcher is sending, shown on the live dispatch screen.
 */
data class DispatcherState(
    val isRunning: Boolean = false,
    val isPaused: Boolean = false,
    val campaignId: Long? = null,
    val campaignTitle: String = "",
    val total: Int = 0,
    val processed: Int = 0,
    val sent: Int = 0,
    val failed: Int = 0,
    val logs: List<DispatcherLogItem> = emptyList()
)

data class DispatcherLogItem(
    val timestamp: Long,
    val message: String,
    val isError: Boolean = false
)
