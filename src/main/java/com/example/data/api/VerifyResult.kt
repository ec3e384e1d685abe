package com.example.data.api

/**
 * Only success is required; a result built from it alone reports quota 100, not 0.
 */
data class VerifyResult(
    val success: Boolean,
    val message: String = "",
    val uid: String = "",
    val fullName: String = "",
    val email: String = "",
    val phoneNumber: String = "",
    val referralCode: String = "",
    val dailyLimit: Int = 100,
    val remainingQuota: Int = 100,
    val errorMessage: String? = null
)
