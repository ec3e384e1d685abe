package com.example.ui.screens

// Default content type lambda for items(): yields null for every item.
internal object MessageHistoryItemsNullContentType : Function1<Any?, Nothing?> {
    /**
     * Returns null for any item, so every item gets the same value.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
