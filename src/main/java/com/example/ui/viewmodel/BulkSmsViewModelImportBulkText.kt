package com.example.ui.viewmodel

import androidx.lifecycle.viewModelScope
import com.example.service.ContactImportHelper
import kotlinx.coroutines.launch

fun BulkSmsViewModel.importBulkText(
    rawText: String,
    group: String
) = viewModelScope.launch {
    val contacts = ContactImportHelper.parseBulkText(rawText, group.ifBlank { "Imported" })
    // An empty parse result stores nothing. Otherwise all parsed contacts go in one insertContacts
    // call.
    if (contacts.isEmpty()) {
        _userMessage.emit("Could not parse any valid phone numbers.")
        return@launch
    }
    repository.insertContacts(contacts)
    _userMessage.emit("Successfully imported ${contacts.size} contacts!")
}
