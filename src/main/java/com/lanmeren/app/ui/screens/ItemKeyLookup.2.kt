/*
 * Maps a list index to the key of the item at that index.
 */
package com.lanmeren.app.ui.screens

class ItemKeyLookup<T>(
    val key: (T) -> Any,
    val items: List<T>,
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
