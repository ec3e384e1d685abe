package com.example.data.api

/**
 * Matches SyncLogPayload field for field, plus id; carrierResponse and errorLog may be null.
 */
data class RemoteHistoryLog(
    val id: Long,
    val recipient: String,
    val message: String,
    val simSlot: Int,
    val status: String,
    val carrierResponse: String?,
    val errorLog: String?,
    val sentAt: String
)
