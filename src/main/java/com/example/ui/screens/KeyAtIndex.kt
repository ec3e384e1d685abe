/*
 * Adapts a per-item key function into one looked up by list index.
 */
package com.example.ui.screens

class KeyAtIndex(
    private val key: ((Any?) -> Any?),
    private val items: List<*>
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = key(items[index])
}
