package com.example.ui.screens

// Default content type for campaign list items: none.
internal object CampaignNullContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all items under one shared content type.
     */
    override fun invoke(item: Any?) = null
}
