/*
 * Probes the messaging API by sending a preview request on the IO dispatcher. It then reports the
 * outcome as a status string through shared Compose state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.data.api.InfobipApiService
import com.example.data.api.InfobipPreviewRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runConnectionTest(
    baseUrl: State<String>,
    apiKey: State<String>,
    testApiStatus: MutableState<String>,
    isTestingApi: MutableState<Boolean>
) {
    try {
        val service = InfobipApiService.create(baseUrl.value)
        // A blank key still sends a placeholder App header, so the request reaches the server and
        // its response code is reported.
        val authHeader = if (apiKey.value.isNotBlank()) "App ${apiKey.value}" else "App test"
        val response = withContext(Dispatchers.IO) {
            service.previewSmsMessage(
                authHeader,
                InfobipPreviewRequest("SMS Agent Connection Probe")
            )
        }
        if (response.isSuccessful) {
            testApiStatus.value = "Connected successfully!"
        } else {
            testApiStatus.value = "Response code: ${response.code()}"
        }
    } catch (e: Exception) {
        testApiStatus.value = "Error: ${e.localizedMessage ?: "Connection failed"}"
    } finally {
        // Runs after success, an error response or an exception alike, so the caller's testing
        // flag is cleared every time.
        isTestingApi.value = false
    }
}
