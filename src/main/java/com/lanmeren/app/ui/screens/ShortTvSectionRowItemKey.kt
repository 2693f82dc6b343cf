/*
 * Turns an index into the key computed for that item.
 */
package com.lanmeren.app.ui.screens

internal class ShortTvSectionRowItemKey(private val key: (Any?) -> Any, private val items: List<*>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
