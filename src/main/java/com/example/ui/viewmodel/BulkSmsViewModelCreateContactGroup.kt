package com.example.ui.viewmodel

import androidx.lifecycle.viewModelScope
import com.example.data.local.entity.ContactGroupEntity
import kotlinx.coroutines.launch

/**
 * Creates a custom contact group.
 * Shows success or error message to the user.
 */
fun BulkSmsViewModel.createContactGroup(name: String, description: String, colorHex: String) = viewModelScope.launch {
    // A whitespace-only name is rejected here, so trimming below never yields an empty name.
    if (name.isBlank()) {
        _userMessage.emit("Group name cannot be empty")
        return@launch
    }

    // Stored values are trimmed, but the success message echoes the name as typed.
    val cleanName = name.trim()
    val cleanDesc = description.trim()

    repository.insertCustomGroup(
        ContactGroupEntity(
            name = cleanName,
            description = cleanDesc,
            colorHex = colorHex.ifBlank { "#3B82F6" }
        )
    )
    _userMessage.emit("Group '$name' created successfully")
}
