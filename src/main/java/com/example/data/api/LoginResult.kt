package com.example.data.api

/**
 * isUnverified is set when the password matched but the email is not verified yet; success is then false.
 */
data class LoginResult(
    val success: Boolean,
    val uid: String = "",
    val fullName: String = "",
    val email: String = "",
    val phoneNumber: String = "",
    val referralCode: String = "",
    val referralCount: Int = 0,
    val dailyLimit: Int = 100,
    val remainingQuota: Int = 100,
    val isUnverified: Boolean = false,
    val errorMessage: String? = null
)
