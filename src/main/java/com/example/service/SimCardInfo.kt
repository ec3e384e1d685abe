package com.example.service

/**
 * SIM card information data class.
 */
data class SimCardInfo(
    val subscriptionId: Int,
    val slotIndex: Int,
    val displayName: String,
    val carrierName: String,
    val countryIso: String,
    val phoneNumber: String = "",
    val isEsim: Boolean = false,
    val isDefault: Boolean = false
)
