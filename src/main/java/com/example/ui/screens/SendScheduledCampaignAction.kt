/*
 * Callback that asks the view model to send one scheduled campaign now, then passes the Long it
 * reports on to navigation.
 */
package com.example.ui.screens

import com.example.data.local.entity.CampaignEntity
import com.example.ui.viewmodel.BulkSmsViewModel

internal class SendScheduledCampaignAction(
    private val viewModel: BulkSmsViewModel,
    private val item: CampaignEntity,
    private val onNavigateToLive: (Long) -> Unit
) : (() -> Unit) {
    override fun invoke() {
        viewModel.sendScheduledCampaignNow(item.id) { onNavigateToLive(it) }
    }
}
