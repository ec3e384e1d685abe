package com.example.data.repository

/**
 * The signed-in account as kept in prefs; the uid is the formatted "SA…" one and doubles as the
 * default referral code.
 */
data class UserProfile(
    val uid: String,
    val displayName: String,
    val email: String,
    val phoneNumber: String,
    val company: String,
    val referralCode: String,
    val referredBy: String? = null,
    val referralCount: Int = 0,
    val dailyLimit: Int,
    val remainingQuota: Int,
    val isVerified: Boolean
)
