/*
 * Holds either a UserProfile on success or an error message.
 */
package com.example.data.repository

sealed class AuthResult {
    data class Success(val profile: UserProfile) : AuthResult()
    data class Error(val message: String) : AuthResult()
}
