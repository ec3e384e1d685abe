package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.local.entity.TemplateEntity
import com.example.ui.viewmodel.BulkSmsViewModel

/**
 * The message templates: make and edit them in one dialog, use one in the composer, copy or delete it.
 */
@Composable
fun TemplatesScreen(viewModel: BulkSmsViewModel, onUseTemplate: () -> Unit) {
    val templates = viewModel.allTemplates.collectAsState().value
    val templateToEdit = remember { mutableStateOf<TemplateEntity?>(null) }
    val showCreateDialog = remember { mutableStateOf(false) }
    val templateToDelete = remember { mutableStateOf<TemplateEntity?>(null) }
    val content = TemplateItemContent(
        templates, viewModel, onUseTemplate, LocalContext.current, templateToEdit, showCreateDialog, templateToDelete
    )

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Button({ templateToEdit.value = null; showCreateDialog.value = true }, Modifier.fillMaxWidth()) {
                Text("➕ New Template", fontSize = 13.sp)
            }
        }
        items(templates.size, contentType = TemplateItemsContentType(TemplateItemsNullContentType, templates)) { index ->
            content(this, index)
        }
    }

    if (showCreateDialog.value) {
        val template = templateToEdit.value
        val close = { showCreateDialog.value = false; templateToEdit.value = null }
        FieldsDialog(
            if (template == null) "New template" else "Edit template",
            listOf("Title", "Category", "Message text"),
            listOf(template?.title.orEmpty(), template?.category.orEmpty(), template?.content.orEmpty()),
            close
        ) { (title, category, text) ->
            if (template == null) viewModel.addTemplate(title, text, category)
            else viewModel.updateTemplate(template.copy(title = title, content = text, category = category))
            close()
        }
    }
    templateToDelete.value?.let { template ->
        AlertDialog(
            onDismissRequest = { templateToDelete.value = null },
            title = { Text("Delete template?", fontSize = 16.sp, fontWeight = FontWeight.Bold) },
            text = { Text("“${template.title}” will be removed.", fontSize = 13.sp) },
            confirmButton = {
                TextButton({ viewModel.deleteTemplate(template); templateToDelete.value = null }) { Text("Delete") }
            },
            dismissButton = { TextButton({ templateToDelete.value = null }) { Text("Cancel") } }
        )
    }
}

@Composable
internal fun TemplateCard(template: TemplateEntity, onUse: () -> Unit, onEdit: () -> Unit, onCopy: () -> Unit, onDelete: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(start = 12.dp, top = 10.dp, end = 4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(template.title, fontWeight = FontWeight.Bold, fontSize = 14.sp, modifier = Modifier.weight(1f))
                Text(template.category, fontSize = 11.sp, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(end = 8.dp))
            }
            Text(
                template.content, fontSize = 12.sp, maxLines = 3, overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 4.dp, end = 8.dp)
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                IconButton(onUse) { Icon(Icons.AutoMirrored.Filled.Send, "Use ${template.title}") }
                IconButton(onEdit) { Icon(Icons.Default.Edit, "Edit ${template.title}") }
                IconButton(onCopy) { Icon(Icons.Default.ContentCopy, "Copy ${template.title}") }
                IconButton(onDelete) { Icon(Icons.Default.Delete, "Delete ${template.title}") }
            }
        }
    }
}
