package com.example.data.api

/**
 * The limit includes the referral bonus; remainingQuota is what is left of it today.
 */
data class QuotaResult(
    val success: Boolean,
    val dailyLimit: Int = 100,
    val remainingQuota: Int = 100
)
