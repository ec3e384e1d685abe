/*
 * Builds the send form in one lazy column. Each field reads a BulkSmsViewModel flow and writes
 * straight back to it, so the view model holds the draft. The screen itself keeps only the
 * schedule dialog's open flag. The recipient list shows all contacts or one group's, and each row
 * toggles its id in the ticked set. Send now hands off to launchBulkSms. Schedule opens
 * ScheduleDialog, which parses a typed date and time into epoch milliseconds for scheduleBulkSms.
 */
package com.example.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.AccompanistPermissionHandler
import com.example.ui.components.DualSimSelectorCard
import com.example.ui.viewmodel.BulkSmsViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The composer: message with merge tags and its segment count, the recipients (a group, ticked
 * contacts, pasted numbers), the sender (SIM or Infobip), the delay, then send now or schedule.
 */
@Composable
fun HomeScreen(viewModel: BulkSmsViewModel, onOpenCampaign: (Long) -> Unit, onScheduled: () -> Unit) {
    val message by viewModel.messageText.collectAsState()
    val segments by viewModel.segmentInfo.collectAsState()
    val title by viewModel.campaignTitle.collectAsState()
    val group by viewModel.selectedGroup.collectAsState()
    val groups by viewModel.customGroups.collectAsState()
    val contacts by viewModel.allContacts.collectAsState()
    val ticked by viewModel.selectedContactIds.collectAsState()
    val pasted by viewModel.manualNumbersText.collectAsState()
    val mode by viewModel.senderMode.collectAsState()
    val delay by viewModel.delaySeconds.collectAsState()
    val user by viewModel.currentUser.collectAsState()
    var scheduling by remember { mutableStateOf(false) }
    // "All" means every contact. Any other name keeps only the contacts whose groupTag equals it
    // exactly.
    val shown = if (group == "All") contacts else contacts.filter { it.groupTag == group }

    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // SIMs are refreshed once the permission handler reports a grant.
        item { AccompanistPermissionHandler(onGranted = viewModel::refreshSims) }
        item {
            // Each keystroke is written straight into the view model's messageText.
            OutlinedTextField(message, { viewModel.messageText.value = it }, Modifier.fillMaxWidth(), label = { Text("Message") }, minLines = 3)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each button asks the view model to insert its tag; the view model decides where
                // it goes.
                listOf("{name}", "{company}", "{date}", "{time}").forEach { tag ->
                    TextButton(onClick = { viewModel.insertMergeTag(tag) }) { Text(tag, fontSize = 12.sp) }
                }
            }
            // All four figures come from segmentInfo as the view model computes it.
            Text(
                "${segments.characterCount} chars · ${segments.segmentCount} SMS · ${segments.encodingName} · ${segments.charactersRemaining} left",
                fontSize = 11.sp
            )
        }
        item {
            OutlinedTextField(title, { viewModel.campaignTitle.value = it }, Modifier.fillMaxWidth(), label = { Text("Campaign title") }, singleLine = true)
        }
        item {
            Text("👥 Send to", fontWeight = FontWeight.Bold, fontSize = 14.sp)
            // The chips scroll sideways. "All" comes first, then each group name, and the selected
            // chip is found by comparing names.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                (listOf("All") + groups.map { it.name }).forEach { name ->
                    FilterChip(selected = group == name, onClick = { viewModel.onSelectGroup(name) }, label = { Text(name) })
                }
            }
            // The bulk selection actions are handled by the view model; the row scrolls sideways
            // so all of them fit.
            Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                Text("${ticked.size} ticked", fontSize = 12.sp)
                TextButton(onClick = viewModel::selectAllContactsInCurrentGroup) { Text("Select all", fontSize = 12.sp) }
                TextButton(onClick = viewModel::clearContactSelection) { Text("Clear", fontSize = 12.sp) }
                TextButton(onClick = { viewModel.selectFirstNContacts() }) { Text("First 100", fontSize = 12.sp) }
                TextButton(onClick = viewModel::capSelectionToDailyLimit) {
                    // Shows 100 when there is no current user.
                    Text("Cap to quota (${user?.remainingQuota ?: 100})", fontSize = 12.sp)
                }
            }
        }
        // Keyed by id. The whole row is toggleable and the Checkbox has no handler of its own, so
        // a tap anywhere on the row flips the selection once.
        items(shown, key = { it.id }) { contact ->
            Row(
                Modifier.fillMaxWidth().toggleable(contact.id in ticked) { viewModel.toggleContactSelection(contact.id) },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(checked = contact.id in ticked, onCheckedChange = null)
                Column(Modifier.weight(1f)) {
                    Text(contact.name, fontSize = 13.sp)
                    Text("${contact.phoneNumber} · ${contact.groupTag}", fontSize = 11.sp)
                }
            }
        }
        item {
            OutlinedTextField(
                pasted, { viewModel.manualNumbersText.value = it }, Modifier.fillMaxWidth(),
                label = { Text("Paste numbers") }, placeholder = { Text("+15551234567, one per line or comma separated") }, minLines = 2
            )
        }
        item {
            Text("📤 Send through", fontWeight = FontWeight.Bold, fontSize = 14.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The mode is stored as the string "PHONE_SIM" or "INFOBIP". The SIM selector
                // below appears only in PHONE_SIM mode.
                FilterChip(selected = mode == "PHONE_SIM", onClick = { viewModel.senderMode.value = "PHONE_SIM" }, label = { Text("📱 SIM") })
                FilterChip(selected = mode == "INFOBIP", onClick = { viewModel.senderMode.value = "INFOBIP" }, label = { Text("🌐 Infobip") })
            }
        }
        if (mode == "PHONE_SIM") item { DualSimSelectorCard(viewModel) }
        item {
            OutlinedTextField(
                delay.toString(), { viewModel.delaySeconds.value = it.filter(Char::isDigit).take(4).toIntOrNull() ?: 0 },
                Modifier.fillMaxWidth(), label = { Text("Delay between messages (seconds)") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The callback lets the view model open the new campaign.
                Button(onClick = { viewModel.launchBulkSms(onOpenCampaign) }, Modifier.weight(1f)) { Text("🚀 Send now") }
                OutlinedButton(onClick = { scheduling = true }, Modifier.weight(1f)) { Text("⏰ Schedule") }
            }
        }
    }
    // Closes the dialog and calls onScheduled only when scheduleBulkSms calls back; dismissing
    // just closes it.
    if (scheduling) ScheduleDialog(onDismiss = { scheduling = false }) { at ->
        viewModel.scheduleBulkSms(at) { scheduling = false; onScheduled() }
    }
}

/** A date and a time, typed; offered as an hour from now. */
@Composable
private fun ScheduleDialog(onDismiss: () -> Unit, onSchedule: (Long) -> Unit) {
    // Strict parsing rejects out-of-range values, such as month 13 or minute 75, instead of
    // rolling them over. Locale.US fixes the digits the pattern uses.
    val format = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply { isLenient = false } }
    // Formatted once for one hour ahead, then split at the single space into the default date and
    // time.
    val start = remember { format.format(Date(System.currentTimeMillis() + 3_600_000)).split(" ") }
    var date by remember { mutableStateOf(start[0]) }
    var time by remember { mutableStateOf(start[1]) }
    // Parsed again on every recomposition. It is null when the text fails to parse, which marks
    // both fields as errors and disables Schedule.
    val at = runCatching { format.parse("$date $time")?.time }.getOrNull()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("⏰ Schedule campaign") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(date, { date = it }, label = { Text("Date (yyyy-MM-dd)") }, singleLine = true, isError = at == null)
                OutlinedTextField(time, { time = it }, label = { Text("Time (HH:mm)") }, singleLine = true, isError = at == null)
            }
        },
        confirmButton = { TextButton(onClick = { at?.let(onSchedule) }, enabled = at != null) { Text("Schedule") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
