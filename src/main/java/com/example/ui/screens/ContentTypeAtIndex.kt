/*
 * Adapts a per-item content-type function into one looked up by list index.
 */
package com.example.ui.screens

class ContentTypeAtIndex(
    private val contentType: ((Any?) -> Any?),
    private val items: List<*>
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
