package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.data.local.entity.CampaignRecipientEntity

// Renders one recipient of a campaign as a receipt card.
internal class RecipientItemContent(private val items: List<CampaignRecipientEntity>) : @Composable LazyItemScope.(Int) -> Unit {
    /**
     * with(scope) restores the LazyItemScope receiver; index must be valid for items.
     */
    @Composable override fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        MessageReceiptCard(items[index])
    }
}
