/*
 * Collects campaign recipient lists from a flow and hands each one to the view model's recipient
 * holder.
 */
package com.example.ui.viewmodel

import com.example.data.local.entity.CampaignRecipientEntity

import kotlinx.coroutines.flow.FlowCollector

private class CampaignRecipientCollector(
    private val model: BulkSmsViewModel
) : FlowCollector<List<CampaignRecipientEntity>> {
    override suspend fun emit(value: List<CampaignRecipientEntity>) {
        // Each emission overwrites the previous list outright, so an empty list leaves no
        // recipients.
        model._campaignRecipients.value = value
    }
}
