/*
 * Holds two shared composable lambdas as singleton fields, so each read returns the same instance:
 * an 18dp refresh icon labelled "Refresh SIMs" for accessibility, and a small "eSIM" text badge.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AccentCyan

object ComposableSingletonsDualSimSelectorCard {

    @JvmField
    val refreshIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Refresh, contentDescription = "Refresh SIMs", modifier = Modifier.size(18.dp))
    }

    /**
     * The badge is plain padded text coloured AccentCyan with no background or border of its own,
     * set at 9sp bold with 4dp horizontal and 2dp vertical padding.
     */
    @JvmField
    val esimBadge: @Composable () -> Unit = {
        Text(text = "eSIM", modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp), color = AccentCyan, fontSize = 9.sp, fontWeight = FontWeight.Bold)
    }
}
