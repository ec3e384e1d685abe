package com.example.ui.screens

// Default content type for recipient list items: none.
internal object RecipientNullContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all items under one shared content type.
     */
    override fun invoke(item: Any?) = null
}
