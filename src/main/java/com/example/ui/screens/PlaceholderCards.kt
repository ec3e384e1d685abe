package com.example.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.example.data.local.entity.CampaignEntity
import com.example.data.local.entity.CampaignRecipientEntity
import com.example.data.local.entity.ContactGroupEntity
import com.example.data.local.entity.TemplateEntity
import com.example.service.DispatcherLogItem

// PLACEHOLDER cards until the screens are written; each screen's helper moves its cards into its screen file.
@Suppress("UNUSED_PARAMETER")
internal fun GroupCard(group: ContactGroupEntity, count: Int, onSelect: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit, composer: Composer, changed: Int) =
    composeIn(composer) { Text("${group.name} ($count)") }

@Suppress("UNUSED_PARAMETER")
fun ScheduledCard(item: CampaignEntity, onSend: () -> Unit, onCancel: () -> Unit, composer: Composer, changed: Int) =
    composeIn(composer) { Text(item.title) }

@Suppress("UNUSED_PARAMETER")
fun LiveLogItemView(item: DispatcherLogItem, composer: Composer, changed: Int) =
    composeIn(composer) { Text(item.message) }

@Suppress("UNUSED_PARAMETER")
fun RecipientItemView(recipient: CampaignRecipientEntity, composer: Composer, changed: Int) =
    composeIn(composer) { Text("${recipient.phoneNumber} ${recipient.status}") }

@Suppress("UNUSED_PARAMETER")
fun MessageReceiptCard(recipient: CampaignRecipientEntity, composer: Composer, changed: Int) =
    composeIn(composer) { Text("${recipient.phoneNumber} ${recipient.status}") }

@Suppress("UNUSED_PARAMETER")
internal fun MessageHistoryCard(recipient: CampaignRecipientEntity, composer: Composer, changed: Int) =
    composeIn(composer) { Text("${recipient.phoneNumber} ${recipient.status}") }

@Composable
internal fun CampaignHistoryCard(campaign: CampaignEntity, onClick: () -> Unit, onDelete: () -> Unit, onRetryAll: () -> Unit) {
    Text(campaign.title)
}

@Composable
internal fun TemplateCard(template: TemplateEntity, onUse: () -> Unit, onEdit: () -> Unit, onCopy: () -> Unit, onDelete: () -> Unit) {
    Text(template.title)
}
