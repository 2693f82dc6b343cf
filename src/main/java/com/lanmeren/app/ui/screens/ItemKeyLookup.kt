/*
 * Turns a per-item key function into an index lookup over a fixed list: maps a list index to the
 * key of the item at that index.
 */
package com.lanmeren.app.ui.screens

class ItemKeyLookup<T>(
    val key: (T) -> Any,
    val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
