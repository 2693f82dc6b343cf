/*
 * Same index adapter as the key one, but for content types, which may be null.
 */
package com.lanmeren.app.ui.player

// Maps a lazy-list index to the content type the caller computes for that item.
internal class SeasonItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
