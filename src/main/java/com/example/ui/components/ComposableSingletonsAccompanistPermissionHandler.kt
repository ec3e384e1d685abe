/*
 * Keeps two fixed composable lambdas as fields of a singleton object, so every read returns the
 * same instance: one draws a bold 11sp "Grant" label, the other a 16dp close icon labelled
 * "Dismiss" for accessibility.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsAccompanistPermissionHandler {

    /**
     * The RowScope receiver means this lambda can only be invoked inside a Row-like content scope.
     */
    @JvmField
    val grantText: @Composable RowScope.() -> Unit = {
        Text(text = "Grant", fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    @JvmField
    val dismissIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Close, contentDescription = "Dismiss", modifier = Modifier.size(16.dp))
    }
}
