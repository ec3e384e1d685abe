/*
 * Renders one template row of a lazy list as a TemplateCard and wires its use, edit, copy and
 * delete actions to the view model, caller-owned dialog state and the system clipboard. Edit sets
 * templateToEdit before opening the create dialog. Delete only records the target in
 * templateToDelete.
 */
package com.example.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.data.local.entity.TemplateEntity
import com.example.ui.viewmodel.BulkSmsViewModel

class TemplateItemContent(
    private val items: List<TemplateEntity>,
    private val viewModel: BulkSmsViewModel,
    private val onUseTemplate: () -> Unit,
    private val context: Context,
    private val templateToEdit: MutableState<TemplateEntity?>,
    private val showCreateDialog: MutableState<Boolean>,
    private val templateToDelete: MutableState<TemplateEntity?>
) {
    // Renders the template card for the list row at the given index.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val item = items[index]
        // remember keeps each lambda across recompositions until its keys change, so TemplateCard
        // receives the same callback instances for an unchanged item.
        val onUse = remember(item, viewModel, onUseTemplate) {
            {
                // The view model is updated before the caller's onUseTemplate runs.
                viewModel.onSelectTemplate(item)
                onUseTemplate()
            }
        }
        // Keyed only on item because the MutableState holders are fixed constructor fields.
        val onEdit = remember(item) {
            {
                templateToEdit.value = item
                showCreateDialog.value = true
            }
        }
        val onDelete = remember(item) {
            { templateToDelete.value = item }
        }
        val onCopy = remember(item, context) {
            {
                val clipboard =
                    context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Only the template's content text is copied; "SMS Template" is the clip's label.
                val clip = ClipData.newPlainText("SMS Template", item.content)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(context, "Template copied to clipboard", Toast.LENGTH_SHORT).show()
            }
        }
        TemplateCard(
            template = item,
            onUse = onUse,
            onEdit = onEdit,
            onCopy = onCopy,
            onDelete = onDelete
        )
    }
}
