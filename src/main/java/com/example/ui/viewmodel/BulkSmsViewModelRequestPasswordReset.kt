package com.example.ui.viewmodel

import androidx.lifecycle.viewModelScope
import com.example.data.api.HostingerApiClient
import kotlinx.coroutines.launch

internal fun BulkSmsViewModel.requestPasswordReset(
    email: String,
    onComplete: (Boolean, String?) -> Unit,
) {
    viewModelScope.launch {
        val (success, message) = HostingerApiClient.forgotPassword(email)
        if (success) {
            _userMessage.emit(message ?: "Reset code sent to $email")
        } else {
            _userMessage.emit(message ?: "Password reset request failed")
        }
        // Callers get the raw message, which may be null; the fallback text is only emitted to
        // _userMessage.
        onComplete(success, message)
    }
}
