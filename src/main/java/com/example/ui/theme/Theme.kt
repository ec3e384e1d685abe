package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val AccentCyan = Color(0xFF0891B2)

private val AppColors = lightColorScheme(
    primary = Color(0xFF2563EB),
    secondary = AccentCyan,
    error = Color(0xFFDC2626)
)

@Composable
fun BulkSmsTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = AppColors, content = content)
}
