/*
 * Maps a list index to its item's content type, and an out-of-range index throws.
 */
package com.lanmeren.app.ui.screens

class ItemContentTypeLookup<T>(
    val contentType: (T) -> Any?,
    val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
