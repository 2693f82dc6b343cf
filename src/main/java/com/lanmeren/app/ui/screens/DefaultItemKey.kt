/*
 * A key function that ignores its item and always returns null.
 */
package com.lanmeren.app.ui.screens

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
