/*
 * Lists contact groups and contacts in one lazy column, and opens the shared FieldsDialog to add
 * or edit a contact, paste numbers, or create or edit a group. Local state decides which dialog
 * shows: editingContact, importing, or the pair editingGroup and creatingGroup. Each save passes
 * the field values to a BulkSmsViewModel method and then clears the state that opened the dialog.
 * Group rows come from GroupsItemsContent, which receives the contacts state, the editingGroup
 * state and the broadcast callback. GroupCard takes its Composer as an argument and runs its body
 * through composeIn.
 */
package com.example.ui.screens

import android.Manifest
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.local.entity.ContactEntity
import com.example.data.local.entity.ContactGroupEntity
import com.example.ui.viewmodel.BulkSmsViewModel
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState

// The seeded groups' colours, offered when a group is made or edited.
private val groupColors = listOf("#3B82F6", "#8B5CF6", "#10B981", "#F59E0B", "#EC4899", "#EF4444")

/**
 * Parses the string with the platform colour parser. Any string the parser rejects gives Gray
 * instead of an exception, so a group with a bad colorHex still draws.
 */
private fun hexColor(hex: String) = runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(Color.Gray)

/**
 * The groups (tap one to send to it) and the contacts, with adding, editing, deleting and importing them.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun ContactsScreen(viewModel: BulkSmsViewModel, onBroadcastToGroup: (String) -> Unit) {
    // Kept as the State object rather than its value because GroupsItemsContent receives it whole;
    // the contacts section reads contacts.value directly.
    val contacts = viewModel.allContacts.collectAsState()
    val groups = viewModel.customGroups.collectAsState().value
    // Also left as a MutableState so GroupsItemsContent can set it. A non-null value opens the
    // group dialog in edit mode.
    val editingGroup = remember { mutableStateOf<ContactGroupEntity?>(null) }
    // Set by the New Group button. The group dialog shows while this flag or editingGroup is set.
    var creatingGroup by remember { mutableStateOf(false) }
    // A contact with id 0 is a new one.
    var editingContact by remember { mutableStateOf<ContactEntity?>(null) }
    // True while the paste-numbers dialog is open.
    var importing by remember { mutableStateOf(false) }
    // The result callback imports only when the user grants READ_CONTACTS; a denial does nothing.
    val contactsPermission = rememberPermissionState(Manifest.permission.READ_CONTACTS) { granted ->
        if (granted) viewModel.importPhoneContacts()
    }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SmallButton("➕ Add Contact", Modifier.weight(1f)) {
                        // A blank entity that leaves id at the constructor's default. The dialog
                        // treats it as new, and calls addContact, only when that id is 0.
                        editingContact = ContactEntity(name = "", phoneNumber = "", groupTag = "")
                    }
                    SmallButton("➕ New Group", Modifier.weight(1f)) { creatingGroup = true }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SmallButton("📋 Paste Numbers", Modifier.weight(1f)) { importing = true }
                    SmallButton("📱 Phonebook", Modifier.weight(1f)) {
                        // If the permission is already held, the import runs at once. Otherwise
                        // the request is launched, and the callback above runs the import after a
                        // grant.
                        if (contactsPermission.status.isGranted) viewModel.importPhoneContacts()
                        else contactsPermission.launchPermissionRequest()
                    }
                }
            }
        }
        item { SectionTitle("👥 Groups (${groups.size})") }
        // The suppression covers the cast of GroupsItemsContent to the item-content lambda type
        // that items() takes. The content type is built from GroupsItemsNullContentType and the
        // same groups list.
        @Suppress("UNCHECKED_CAST")
        items(
            count = groups.size,
            contentType = GroupsItemsContentType(GroupsItemsNullContentType, groups),
            itemContent = GroupsItemsContent(groups, viewModel, onBroadcastToGroup, contacts, editingGroup)
                as @Composable LazyItemScope.(Int) -> Unit
        )
        item { SectionTitle("👤 Contacts (${contacts.value.size})") }
        // Keyed by contact id so each row keeps its identity when contacts are added or removed.
        // LazyColumn throws if two contacts share an id.
        items(contacts.value, key = { it.id }) { contact ->
            ContactRow(contact, onEdit = { editingContact = contact }, onDelete = { viewModel.deleteContact(contact) })
        }
    }

    // The dialog returns values in label order, so the destructuring (name, phone, group, custom)
    // must follow the order of the labels list.
    editingContact?.let { contact ->
        FieldsDialog(
            if (contact.id == 0L) "Add contact" else "Edit contact",
            listOf("Name", "Phone number", "Group", "Company (custom field)"),
            listOf(contact.name, contact.phoneNumber, contact.groupTag, contact.customField1),
            onDismiss = { editingContact = null }
        ) { (name, phone, group, custom) ->
            if (contact.id == 0L) viewModel.addContact(name, phone, group, custom)
            else viewModel.updateContact(contact.copy(name = name, phoneNumber = phone, groupTag = group, customField1 = custom))
            // Clearing the contact is what closes the dialog after a save.
            editingContact = null
        }
    }
    if (importing) {
        // The dismiss lambda is passed by position and the confirm button reads "Import". Both
        // fields start empty each time the dialog opens.
        FieldsDialog("Paste numbers", listOf("Numbers (one per line)", "Group"), listOf("", ""), { importing = false }, "Import") { (text, group) ->
            viewModel.importBulkText(text, group)
            importing = false
        }
    }
    // Read once so the title, the initial fields and the save branch all see the same group.
    val group = editingGroup.value
    if (group != null || creatingGroup) {
        // Keyed on the group, so opening a different group resets the picked colour to that
        // group's colorHex. A new group starts with the first palette colour.
        var color by remember(group) { mutableStateOf(group?.colorHex ?: groupColors[0]) }
        // Clears both flags because the dialog stays open while either one is set.
        val close = { editingGroup.value = null; creatingGroup = false }
        FieldsDialog(
            if (group == null) "New group" else "Edit group",
            listOf("Group name", "Description"),
            listOf(group?.name.orEmpty(), group?.description.orEmpty()),
            close,
            extra = {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only palette colours can be picked. A group whose colorHex is outside the
                    // palette shows no check mark until a dot is tapped.
                    groupColors.forEach { hex ->
                        Box(Modifier.size(28.dp).background(hexColor(hex), CircleShape).clickable { color = hex }, Alignment.Center) {
                            if (hex == color) Text("✓", color = Color.White, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        ) { (name, description) ->
            if (group == null) viewModel.createContactGroup(name, description, color)
            else viewModel.updateContactGroup(group.name, group.copy(name = name.trim(), description = description.trim(), colorHex = color))
            // Runs after either branch. Creating passes the name and description untrimmed.
            // Editing trims them and passes the group's old name alongside the edited copy.
            close()
        }
    }
}

/** One group: colour, name, description and contact count; a tap sends to it. Called in compiled form. */
internal fun GroupCard(group: ContactGroupEntity, count: Int, onSelect: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit, composer: Composer, changed: Int) =
    composeIn(composer) {
        // The whole card's onClick is onSelect, so a tap anywhere except the two icon buttons
        // selects the group.
        Card(onClick = onSelect, modifier = Modifier.fillMaxWidth()) {
            Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Colour dot; hexColor turns a bad colorHex into gray.
                Box(Modifier.size(14.dp).background(hexColor(group.colorHex), CircleShape))
                Column(Modifier.weight(1f).padding(horizontal = 10.dp, vertical = 8.dp)) {
                    Text(group.name, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    // A blank description drops the line instead of showing an empty one.
                    if (group.description.isNotBlank()) {
                        Text(group.description, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // The count is drawn in the group's own colour, with the same gray fallback.
                    Text("$count contacts", fontSize = 11.sp, color = hexColor(group.colorHex))
                }
                IconButton(onEdit) { Icon(Icons.Default.Edit, "Edit ${group.name}") }
                IconButton(onDelete) { Icon(Icons.Default.Delete, "Delete ${group.name}") }
            }
        }
    }

/**
 * Edit and delete call the callbacks directly; the delete callback in ContactsScreen removes the
 * contact without asking.
 */
@Composable
private fun ContactRow(contact: ContactEntity, onEdit: () -> Unit, onDelete: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
                Text(contact.name, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                Text("${contact.phoneNumber} · ${contact.groupTag}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            IconButton(onEdit) { Icon(Icons.Default.Edit, "Edit ${contact.name}") }
            IconButton(onDelete) { Icon(Icons.Default.Delete, "Delete ${contact.name}") }
        }
    }
}

@Composable
private fun SmallButton(text: String, modifier: Modifier, onClick: () -> Unit) {
    // Narrow horizontal padding lets two buttons share a row at the small text size.
    OutlinedButton(onClick, modifier, contentPadding = PaddingValues(horizontal = 8.dp)) { Text(text, fontSize = 12.sp) }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, fontWeight = FontWeight.Bold, fontSize = 15.sp, modifier = Modifier.padding(top = 4.dp))
}

/** A dialog of labelled text fields saved together, with [extra] below them; shared with the Templates screen. */
@Composable
internal fun FieldsDialog(
    title: String,
    labels: List<String>,
    initial: List<String>,
    onDismiss: () -> Unit,
    confirmText: String = "Save",
    extra: @Composable () -> Unit = {},
    onSave: (List<String>) -> Unit
) {
    // Remembered with no key, so the fields keep the user's edits across recompositions and ignore
    // later changes to initial while the dialog is up. initial must have at least as many entries
    // as labels, or values[i] fails.
    val values = remember { initial.toMutableStateList() }
    // Confirm hands onSave a copy of the values made with toList(). Tapping outside the dialog and
    // pressing Cancel both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // One text field per label, each reading and writing the matching index of values.
                labels.forEachIndexed { i, label ->
                    OutlinedTextField(values[i], { values[i] = it }, Modifier.fillMaxWidth(), label = { Text(label) })
                }
                // The extra content sits below the fields, inside the dialog body.
                extra()
            }
        },
        confirmButton = { TextButton({ onSave(values.toList()) }) { Text(confirmText) } },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } }
    )
}
