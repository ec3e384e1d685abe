/*
 * Bundles the view model and one campaign into a no-argument callback that cancels that scheduled
 * campaign by its id.
 */
package com.example.ui.screens

import com.example.data.local.entity.CampaignEntity
import com.example.ui.viewmodel.BulkSmsViewModel

internal class CancelScheduledCampaignAction(
    private val viewModel: BulkSmsViewModel,
    private val item: CampaignEntity
) : (() -> Unit) {
    override fun invoke() {
        viewModel.cancelScheduledCampaign(item.id)
    }
}
