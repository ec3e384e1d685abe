package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

import com.example.data.local.entity.CampaignRecipientEntity

// Item content for the message history list: one MessageHistoryCard per recipient.
internal class MessageHistoryItemsContent(
    private val items: List<CampaignRecipientEntity>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // Skip when neither the scope nor the index changed since the last composition.
        var dirty = changed
        // The composer is asked only for parameters whose bits the caller left unset.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Index must lie within items, or the list lookup throws.
        val recipient = items[index]
        composer.startReplaceGroup(686443298)
        MessageHistoryCard(
            recipient,
            composer,
            0,
        )
        composer.endReplaceGroup()
    }
}
