package com.example.data.api

/**
 * Carries no id; only carrierResponse and errorLog may be null.
 */
data class SyncLogPayload(
    val recipient: String,
    val message: String,
    val simSlot: Int,
    val status: String,
    val carrierResponse: String?,
    val errorLog: String?,
    val sentAt: String
)
