/*
 * Renders one row of a lazy list of scheduled campaigns by picking the campaign at the given index
 * and passing it to ScheduledCard with send and cancel callbacks. Both callbacks are kept in the
 * composer's remembered slots and rebuilt only when something they capture has changed. For send,
 * that is the view model, the campaign or the navigation callback.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.example.data.local.entity.CampaignEntity
import com.example.ui.viewmodel.BulkSmsViewModel

class ScheduledItemContent(
    private val items: List<CampaignEntity>,
    private val viewModel: BulkSmsViewModel,
    private val onNavigateToLive: (Long) -> Unit
) : ((LazyItemScope, Int, Composer, Int) -> Unit) {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 1–2 record whether the scope changed, set to 4 if it did and 2 if it did not, and
        // they are filled in only when the caller passed them as unknown (0).
        if ((changed and 6) == 0) dirty = changed or (if (composer.changed(scope)) 4 else 2)
        // Same for the index in bits 5–6, where 32 means changed and 16 means unchanged.
        if ((changed and 0x30) == 0) dirty = dirty or (if (composer.changed(index)) 32 else 16)

        // Skip when neither the scope nor the index changed
        if ((dirty and 0x93) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        // The index must lie within items, and an out-of-range index throws.
        val item = items[index]
        composer.startReplaceGroup(1102231123)
        sourceInformation(composer, "C*155@6622L206,160@6865L98,153@6530L455:ScheduledMessagesScreen.kt#2thlc2")

        sourceInformationMarkerStart(composer, 1559579191, "CC(remember):ScheduledMessagesScreen.kt#9igjgp")
        val sendChanged = composer.changedInstance(viewModel) or composer.changed(item) or composer.changed(onNavigateToLive)
        var onSend = composer.rememberedValue()
        // Composer.Empty means nothing has been stored in this slot yet, as on the first
        // composition.
        if (sendChanged || onSend === Composer.Empty) {
            onSend = SendScheduledCampaignAction(viewModel, item, onNavigateToLive)
            composer.updateRememberedValue(onSend)
        }
        sourceInformationMarkerEnd(composer)

        sourceInformationMarkerStart(composer, 1559586859, "CC(remember):ScheduledMessagesScreen.kt#9igjgp")
        // The cancel action does not capture onNavigateToLive, so only the view model and the
        // campaign decide whether it is rebuilt.
        val cancelChanged = composer.changedInstance(viewModel) or composer.changed(item)
        var onCancel = composer.rememberedValue()
        if (cancelChanged || onCancel === Composer.Empty) {
            onCancel = CancelScheduledCampaignAction(viewModel, item)
            composer.updateRememberedValue(onCancel)
        }
        sourceInformationMarkerEnd(composer)

        ScheduledCard(item, onSend as () -> Unit, onCancel as () -> Unit, composer, 0)
        composer.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }
}
