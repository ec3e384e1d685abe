/*
 * Draws one row of a lazy groups list. It looks up the group at the given index, counts the
 * contacts whose groupTag equals the group's name, and shows a GroupCard with select, edit and
 * delete callbacks. Each callback is stored in the composer's remembered slots and rebuilt only
 * when a value it depends on changes.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.local.entity.ContactEntity
import com.example.data.local.entity.ContactGroupEntity
import com.example.ui.viewmodel.BulkSmsViewModel

// Item content for the groups list: one GroupCard per group, with its contact count.
internal class GroupsItemsContent(
    private val items: List<ContactGroupEntity>,
    private val viewModel: BulkSmsViewModel,
    private val onBroadcastToGroup: Function1<String, Unit>,
    private val allContacts: State<List<ContactEntity>>,
    private val editingGroup: MutableState<ContactGroupEntity?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // Skip when neither the scope nor the index changed since the last composition.
        var dirty = changed
        if ((changed and 6) == 0) {
            // 4 marks the scope as changed and 2 as unchanged; 32 and 16 do the same for the
            // index.
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // 146 is 2|16|128, so the row skips only when both values are unchanged, the caller set
        // bit 0x80, and bit 1 is clear.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        val group = items[index]
        composer.startReplaceGroup(-244640989)
        // This scans every contact on each composition of the row.
        val count = allContacts.value.count { contact ->
            contact.groupTag == group.name
        }

        val selectChanged = composer.changedInstance(viewModel) or composer.changed(group) or
            composer.changed(onBroadcastToGroup)
        // The three rememberedValue reads use consecutive slots, so their order must stay fixed.
        // Composer.Empty means the slot has not been filled yet.
        var onSelect = composer.rememberedValue()
        if (selectChanged || onSelect === Composer.Empty) {
            val created: () -> Unit = {
                viewModel.onSelectGroup(group.name)
                onBroadcastToGroup.invoke(group.name)
            }
            onSelect = created
            composer.updateRememberedValue(created)
        }

        // The edit lambda does not use viewModel, so only a change in group rebuilds it.
        val editChanged = composer.changed(group)
        var onEdit = composer.rememberedValue()
        if (editChanged || onEdit === Composer.Empty) {
            val created: () -> Unit = {
                editingGroup.value = group
            }
            onEdit = created
            composer.updateRememberedValue(created)
        }

        val deleteChanged = composer.changedInstance(viewModel) or composer.changed(group)
        var onDelete = composer.rememberedValue()
        if (deleteChanged || onDelete === Composer.Empty) {
            val created: () -> Unit = {
                viewModel.deleteContactGroup(group)
            }
            onDelete = created
            composer.updateRememberedValue(created)
        }

        // These casts hold because each slot only ever holds a () -> Unit stored above.
        @Suppress("UNCHECKED_CAST")
        GroupCard(
            group,
            count,
            onSelect as () -> Unit,
            onEdit as () -> Unit,
            onDelete as () -> Unit,
            composer,
            0,
        )
        // Closes the group opened by startReplaceGroup before the count.
        composer.endReplaceGroup()
    }
}
