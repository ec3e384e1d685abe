package com.example.data.api

/**
 * The quota counters are plain Ints, and memberSince stays an unparsed String.
 */
data class RemoteUserProfile(
    val uid: String,
    val fullName: String,
    val email: String,
    val phoneNumber: String,
    val referralCode: String,
    val referralCount: Int,
    val dailyLimit: Int,
    val todaySent: Int,
    val remainingQuota: Int,
    val isVerified: Boolean,
    val memberSince: String
)
