/*
 * Shows campaigns, every message, and delivered receipts in three tabs over one lazy column, plus
 * a button that restores history from the cloud. The lists come from BulkSmsViewModel flows;
 * receipts are the history entries whose status is DELIVERED. Each tab passes a different
 * item-content object to items(). The message and receipt cards take their Composer as an argument
 * and run through composeIn.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.local.entity.CampaignEntity
import com.example.data.local.entity.CampaignRecipientEntity
import com.example.ui.viewmodel.BulkSmsViewModel

/**
 * The campaigns (open, delete, retry all failed), every message with its status, the delivery receipts of
 * the delivered ones, and the restore of the history from the account server.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun HistoryScreen(viewModel: BulkSmsViewModel, onOpenCampaign: (Long) -> Unit) {
    val campaigns by viewModel.allCampaigns.collectAsState()
    val history by viewModel.messageHistory.collectAsState()
    // Filtered again on every recomposition. Only DELIVERED entries count, so SENT messages never
    // show as receipts.
    val receipts = history.filter { it.status == "DELIVERED" }
    // rememberSaveable keeps the chosen tab across configuration changes. The restoring flag below
    // uses plain remember and starts over as false.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var restoring by remember { mutableStateOf(false) }
    // Rebuilt on every recomposition with the current campaigns, then called once per row in the
    // first tab.
    val campaignItem = CampaignItemContent(campaigns, onOpenCampaign, viewModel)

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${campaigns.size} campaigns · ${history.size} messages", Modifier.weight(1f), fontSize = 12.sp)
            // The flag is set before the call and cleared only in the restoreCloudHistory
            // callback. The button stays disabled until that callback runs.
            OutlinedButton({ restoring = true; viewModel.restoreCloudHistory { restoring = false } }, enabled = !restoring) {
                Text(if (restoring) "Restoring…" else "☁ Restore from cloud", fontSize = 12.sp)
            }
        }
        // Tab 0 shows campaigns and tab 1 shows messages; any other index falls to receipts in the
        // when below.
        TabRow(tab) {
            listOf("Campaigns", "Messages", "Receipts").forEachIndexed { i, title ->
                Tab(tab == i, { tab = i }, text = { Text(title, fontSize = 12.sp) })
            }
        }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when (tab) {
                // Called directly: the class's composable invoke has no Function4 bridge to be handed over as itemContent.
                0 -> items(campaigns.size, null, CampaignContentTypeLookup(CampaignNullContentType, campaigns)) {
                    // `this` is the LazyItemScope, passed explicitly along with the row index.
                    campaignItem(this, it)
                }
                // Arguments are positional: count, a null key so rows are identified by position,
                // the content type, and the cast item content.
                1 -> items(history.size, null, MessageHistoryItemsContentType(MessageHistoryItemsNullContentType, history),
                    MessageHistoryItemsContent(history) as @Composable LazyItemScope.(Int) -> Unit)
                else -> items(receipts.size, null,
                    RecipientContentTypeLookup(RecipientNullContentType, receipts),
                    RecipientItemContent(receipts, asReceipt = true) as @Composable LazyItemScope.(Int) -> Unit)
            }
        }
    }
}

/**
 * Tapping the card opens the campaign; retry and delete are separate buttons in its bottom row.
 */
@Composable
internal fun CampaignHistoryCard(campaign: CampaignEntity, onClick: () -> Unit, onDelete: () -> Unit, onRetryAll: () -> Unit) {
    Card(onClick, Modifier.fillMaxWidth()) {
        Column(Modifier.padding(start = 12.dp, top = 12.dp, end = 4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(campaign.title, Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 14.sp)
                StatusChip(campaign.status)
            }
            Text("${modeLabel(campaign)} · ${formatTime(campaign.createdAt)}", fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The counts are shown as stored on the campaign, not recomputed from its recipients.
            Text("✅ ${campaign.sentCount} sent · 📬 ${campaign.deliveredCount} delivered · ❌ ${campaign.failedCount} failed of ${campaign.totalRecipients}",
                fontSize = 12.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Retry appears only when the campaign has failures.
                if (campaign.failedCount > 0) TextButton(onRetryAll) { Text("Retry all failed", fontSize = 12.sp) }
                // The spacer pushes delete to the far end whether or not retry is shown.
                Spacer(Modifier.weight(1f))
                IconButton(onDelete) { Icon(Icons.Default.Delete, "Delete campaign") }
            }
        }
    }
}

/**
 * composeIn runs the card body with the given composer and 0 as its changed value.
 */
@Suppress("UNUSED_PARAMETER")
internal fun MessageHistoryCard(recipient: CampaignRecipientEntity, composer: Composer, changed: Int) = composeIn(composer) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${recipient.contactName} · ${recipient.phoneNumber}", Modifier.weight(1f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                StatusChip(recipient.status)
            }
            // Long messages are cut off after two lines.
            Text(recipient.renderedMessage, fontSize = 12.sp, maxLines = 2)
            Text("🕒 ${formatTime(recipient.dispatchedAt)}", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The error line appears only when errorMessage is non-null.
            recipient.errorMessage?.let { Text(it, fontSize = 10.sp, color = MaterialTheme.colorScheme.error) }
        }
    }
}

/**
 * Built like MessageHistoryCard, but shows the sent and delivered times, the part count and the
 * gateway id.
 */
@Suppress("UNUSED_PARAMETER")
fun MessageReceiptCard(recipient: CampaignRecipientEntity, composer: Composer, changed: Int) = composeIn(composer) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("📬 ${recipient.contactName} · ${recipient.phoneNumber}", Modifier.weight(1f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                StatusChip(recipient.status)
            }
            // The sent time includes date and seconds; the delivered time shows only the time of
            // day.
            Text("Sent ${formatTime(recipient.dispatchedAt, "MMM d, HH:mm:ss")} · Delivered ${formatTime(recipient.deliveredAt, "HH:mm:ss")}", fontSize = 11.sp)
            // The id suffix is added only when gatewayMessageId is non-null.
            Text("${recipient.partsCount} part(s)" + (recipient.gatewayMessageId?.let { " · ID $it" } ?: ""), fontSize = 10.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
