/*
 * Called by a lazy list with an index, it takes the campaign at that index and builds its card. A
 * tap opens that campaign by its id.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.data.local.entity.CampaignEntity
import com.example.ui.viewmodel.BulkSmsViewModel

// Renders one campaign of the history list as a card.
internal class CampaignItemContent(private val items: List<CampaignEntity>, private val onOpenCampaign: (Long) -> Unit, private val viewModel: BulkSmsViewModel) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        // An index outside the items list throws.
        val campaign = items[index]
        // Delete is keyed by the campaign id, while retry passes the open callback itself to the
        // view model.
        CampaignHistoryCard(
            campaign = campaign,
            onClick = {
                onOpenCampaign(campaign.id)
            },
            onDelete = { viewModel.deleteCampaign(campaign.id) },
            onRetryAll = { viewModel.retryAllFailedMessages(onOpenCampaign) }
        )
    }
}
