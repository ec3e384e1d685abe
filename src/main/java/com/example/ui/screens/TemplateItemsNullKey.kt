package com.example.ui.screens

import com.example.data.local.entity.TemplateEntity

/**
 * Returns null for every template, so no explicit row key is given.
 */
object TemplateItemsNullKey : (TemplateEntity?) -> Nothing? {
    override fun invoke(unused: TemplateEntity?): Nothing? = null
}
