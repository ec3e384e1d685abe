package com.example.ui.screens

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val steps = listOf(
    "Tap \"Open Battery Settings\" below, find this app and choose \"Don't optimize\" (or \"Unrestricted\").",
    "In App info → Battery, allow background activity.",
    "On Samsung, Xiaomi, Huawei, Oppo and similar phones, also turn on \"Autostart\" and turn off \"Put app to sleep\".",
    "Lock the app in the recent apps list so it is not closed while a campaign runs or waits for its time.",
    "For long campaigns keep the phone charging with mobile data or Wi-Fi on."
)

/** How to keep the dispatcher and the scheduler running while the phone sleeps. */
@Composable
fun BatteryGuideScreen() {
    val context = LocalContext.current
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("🔋 Keep campaigns running in deep sleep", fontWeight = FontWeight.Bold, fontSize = 16.sp)
        Text(
            "Android's battery optimization pauses background apps, which stops running and scheduled campaigns.",
            fontSize = 12.sp
        )
        steps.forEachIndexed { i, step -> Text("${i + 1}. $step", fontSize = 13.sp) }
        Button(onClick = { context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }) {
            Text("Open Battery Settings")
        }
    }
}
