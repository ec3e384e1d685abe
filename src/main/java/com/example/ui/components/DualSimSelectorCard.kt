package com.example.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.viewmodel.BulkSmsViewModel

/**
 * The active SIM cards to send through. The choice is stored as the card's physical slot
 * (SimCardInfo.slotIndex); -1, or a slot with no card, means the default SMS SIM.
 */
@Composable
fun DualSimSelectorCard(viewModel: BulkSmsViewModel, modifier: Modifier = Modifier) {
    val sims by viewModel.simCards.collectAsState()
    val selectedSlot by viewModel.selectedSimSlot.collectAsState()
    Card(modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("📶 Send through SIM", fontWeight = FontWeight.Bold, fontSize = 14.sp, modifier = Modifier.weight(1f))
                IconButton(onClick = { viewModel.refreshSims() }, content = ComposableSingletonsDualSimSelectorCard.refreshIcon)
            }
            if (sims.isEmpty()) Text("No active SIM detected: the default SIM is used.", fontSize = 12.sp)
            sims.forEach { sim ->
                Row(
                    Modifier.fillMaxWidth().selectable(sim.slotIndex == selectedSlot) { viewModel.selectedSimSlot.value = sim.slotIndex },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(selected = sim.slotIndex == selectedSlot, onClick = null)
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text("SIM ${sim.slotIndex + 1} · ${sim.carrierName.ifBlank { sim.displayName }}", fontSize = 13.sp)
                        if (sim.phoneNumber.isNotBlank()) Text(sim.phoneNumber, fontSize = 11.sp)
                    }
                    if (sim.isEsim) Surface(
                        shape = RoundedCornerShape(4.dp), color = MaterialTheme.colorScheme.secondaryContainer,
                        content = ComposableSingletonsDualSimSelectorCard.esimBadge
                    )
                }
            }
        }
    }
}
