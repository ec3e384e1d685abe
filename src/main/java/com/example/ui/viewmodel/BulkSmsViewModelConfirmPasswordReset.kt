package com.example.ui.viewmodel

import androidx.lifecycle.viewModelScope
import com.example.data.api.HostingerApiClient
import kotlinx.coroutines.launch

fun BulkSmsViewModel.confirmPasswordReset(
    email: String,
    code: String,
    newPass: String,
    onComplete: (Boolean, String?) -> Unit
) = viewModelScope.launch {
    val (success, msg) = HostingerApiClient.resetPassword(email, code, newPass)
    if (success) {
        _userMessage.emit(msg ?: "Password updated successfully! Please sign in.")
    } else {
        _userMessage.emit(msg ?: "Password reset failed")
    }
    // Runs only after the message is emitted, and receives the raw msg, which may be null.
    onComplete(success, msg)
}
