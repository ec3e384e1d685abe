package com.example.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.service.AuthManager
import com.example.ui.viewmodel.BulkSmsViewModel

// PLACEHOLDER until the screen is written: shows the route's title.
@Composable
fun AuthScreen(viewModel: BulkSmsViewModel, authManager: AuthManager) {
    Text("AuthScreen")
}
