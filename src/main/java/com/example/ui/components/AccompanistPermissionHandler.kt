package com.example.ui.components

import android.Manifest
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState

/**
 * A banner asking for the SMS, phone-state and contacts permissions while any is missing, until
 * dismissed. [onGranted] runs once all are granted (the SIM list can then be read).
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun AccompanistPermissionHandler(modifier: Modifier = Modifier, onGranted: () -> Unit = {}) {
    val permissions = rememberMultiplePermissionsState(
        listOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS)
    )
    var dismissed by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(permissions.allPermissionsGranted) { if (permissions.allPermissionsGranted) onGranted() }
    if (permissions.allPermissionsGranted || dismissed) return
    Card(modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
        Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "⚠️ Allow SMS, phone state and contacts to send through your SIM cards and import contacts.",
                fontSize = 12.sp, modifier = Modifier.weight(1f)
            )
            TextButton(onClick = { permissions.launchMultiplePermissionRequest() }, content = ComposableSingletonsAccompanistPermissionHandler.grantText)
            IconButton(onClick = { dismissed = true }, content = ComposableSingletonsAccompanistPermissionHandler.dismissIcon)
        }
    }
}
