/*
 * Ignores its argument and always returns null; INSTANCE provides a ready-made instance.
 */
package com.example.ui.screens

class ItemsDefaultContentType : Function1<Any?, Nothing?> {
  public override fun invoke(item: Any?): Nothing? = null

  companion object {
    @JvmField
    val INSTANCE = ItemsDefaultContentType()
  }
}
