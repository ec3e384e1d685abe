/*
 * Defines the Room row for one campaign, holding its message, sending choices, per-status counts,
 * state and timestamps.
 */
package com.example.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A new campaign starts as 'DRAFT' with id 0, which Room replaces with a generated key on insert.
 * scheduledAt and completedAt stay null until set.
 */
@Entity(tableName = "campaigns")
data class CampaignEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val messageTemplate: String,
    val senderMode: String,
    val simSlot: Int = -1,
    val simCarrierName: String = "",
    val totalRecipients: Int = 0,
    val sentCount: Int = 0,
    val deliveredCount: Int = 0,
    val failedCount: Int = 0,
    val pendingCount: Int = 0,
    val status: String = "DRAFT",
    val delaySeconds: Int = 2, // delay between message dispatches
    val scheduledAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val completedAt: Long? = null
)
