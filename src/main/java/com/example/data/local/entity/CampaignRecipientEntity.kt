package com.example.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * status is plain text: "PENDING", "SENT", "DELIVERED" or "FAILED".
 */
@Entity(tableName = "campaign_recipients", indices = [Index("campaignId")])
data class CampaignRecipientEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val campaignId: Long,
    val contactName: String,
    val phoneNumber: String,
    val renderedMessage: String,
    val status: String,
    val errorMessage: String? = null,
    val partsCount: Int = 1,
    val dispatchedAt: Long? = null,
    val deliveredAt: Long? = null,
    val gatewayMessageId: String? = null
)
