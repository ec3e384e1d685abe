package com.example.ui.viewmodel

import androidx.lifecycle.viewModelScope
import com.example.data.local.entity.ContactEntity
import com.example.service.ContactImportHelper
import kotlinx.coroutines.launch

/**
 * Adds a single contact.
 */
fun BulkSmsViewModel.addContact(
    phone: String,
    name: String,
    group: String,
    customField1: String?
) = viewModelScope.launch {
    val validPhone = ContactImportHelper.cleanPhoneNumber(phone)
    // A blank result from cleanPhoneNumber means the number was rejected, so nothing is stored.
    if (validPhone.isBlank()) {
        _userMessage.emit("Invalid phone number")
        return@launch
    }
    // Blank names and groups fall back to default labels.
    repository.insertContact(
        ContactEntity(
            fullName = name.ifBlank { "Contact" },
            phoneNumber = validPhone,
            contactGroup = group.ifBlank { "Customers" },
            customField1 = customField1
        )
    )
    _userMessage.emit("Contact added successfully")
}
