/*
 * Adapts a per-entity content-type function into an index-based one by passing items[index] to
 * contentType.
 */
package com.example.ui.screens

import com.example.data.local.entity.TemplateEntity

class TemplateItemsContentType(
    private val contentType: (TemplateEntity?) -> Any?,
    private val items: List<TemplateEntity?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
