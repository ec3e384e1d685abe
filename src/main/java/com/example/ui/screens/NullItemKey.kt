package com.example.ui.screens

object NullItemKey : ((Any?) -> Any?) {
    /**
     * Returns null for every item, so no item gets its own key.
     */
    override fun invoke(item: Any?): Any? = null
}
