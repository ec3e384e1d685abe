package com.example.ui.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Holds no state and returns null for every item, including null items.
 */
class ItemsDefaultKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
  public override fun invoke(item: Any?): Nothing? = null

  companion object {
    /**
     * One shared instance serves every caller, since it holds no state.
     */
    @JvmField
    val INSTANCE = ItemsDefaultKey()
  }
}
