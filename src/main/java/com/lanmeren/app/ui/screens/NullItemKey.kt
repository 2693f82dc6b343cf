/*
 * Key function that returns null for any item, whatever it is.
 */
package com.lanmeren.app.ui.screens

object NullItemKey : Function1<Any?, Any?> {
  override fun invoke(item: Any?): Nothing? = null
}
