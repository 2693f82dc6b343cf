/*
 * Maps a list index to the content type of the item at that index.
 */
package com.lanmeren.app.ui.screens

class ItemContentTypeLookup<T>(
    val contentType: (T) -> Any?,
    val items: List<T>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
