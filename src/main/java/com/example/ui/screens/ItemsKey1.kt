/*
 * Turns an index into a key by applying key to items[index].
 */
package com.example.ui.screens

class ItemsKey1(
  private val key: Function1<Any, Any>,
  private val items: List<Any>,
) : Function1<Int, Any> {
  public override fun invoke(index: Int): Any = key.invoke(items[index])
}
