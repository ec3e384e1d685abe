package com.example.service

/**
 * User profile data.
 */
data class UserProfileData(
    val userId: String = "",
    val displayName: String = "",
    val email: String = "",
    val phoneNumber: String = "",
    val companyName: String = "",
    val isGuest: Boolean = false
)
