/*
 * Turns a per-entity key function into an index-based one by passing items[index] to key.
 */
package com.example.ui.screens

import com.example.data.local.entity.TemplateEntity

class TemplateItemsKey(
    private val key: (TemplateEntity?) -> Any?,
    private val items: List<TemplateEntity?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
