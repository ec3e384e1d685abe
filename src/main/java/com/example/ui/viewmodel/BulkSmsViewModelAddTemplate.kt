package com.example.ui.viewmodel

import androidx.lifecycle.viewModelScope
import com.example.data.local.entity.TemplateEntity
import kotlinx.coroutines.launch

fun BulkSmsViewModel.addTemplate(title: String, content: String, category: String) = viewModelScope.launch {
    // Title and content must both be non-blank, but a blank category falls back to "General".
    if (title.isBlank() || content.isBlank()) {
        _userMessage.emit("Title and content cannot be blank")
        return@launch
    }
    repository.insertTemplate(
        TemplateEntity(
            title = title,
            content = content,
            category = category.ifBlank { "General" }
        )
    )
    _userMessage.emit("Template saved successfully")
}
