package com.example.ui.screens

import com.example.data.local.entity.TemplateEntity

/**
 * Returns null for every template, so all template rows share one content type.
 */
object TemplateItemsNullContentType : (TemplateEntity?) -> Nothing? {
    override fun invoke(unused: TemplateEntity?): Nothing? = null
}
