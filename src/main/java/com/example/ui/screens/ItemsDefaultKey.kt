/*
 * Maps every item to null regardless of its value; INSTANCE holds one instance.
 */
package com.example.ui.screens

class ItemsDefaultKey : Function1<Any?, Nothing?> {
  public override fun invoke(item: Any?): Nothing? = null

  companion object {
    @JvmField
    val INSTANCE = ItemsDefaultKey()
  }
}
