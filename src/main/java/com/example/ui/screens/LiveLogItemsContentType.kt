/*
 * Resolves an index to contentType(items[index]); both the list and the function accept null
 * items.
 */
package com.example.ui.screens

class LiveLogItemsContentType(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
