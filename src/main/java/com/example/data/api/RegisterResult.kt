package com.example.data.api

/**
 * email is the address the verification code went to.
 */
data class RegisterResult(
    val success: Boolean,
    val email: String = "",
    val errorMessage: String? = null
)
