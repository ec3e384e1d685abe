package com.example.ui.screens

// Maps a campaign list index to the content type of the item at that position.
internal class CampaignContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Index must lie within items, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
