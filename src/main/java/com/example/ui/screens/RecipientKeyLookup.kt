package com.example.ui.screens

// Maps a recipient list index to the key of the item at that position.
internal class RecipientKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Index must lie within items, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = key(items[index])
}
