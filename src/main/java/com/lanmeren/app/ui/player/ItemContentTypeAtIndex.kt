/*
 * Turns a list index into the content type of the item at that index.
 */
package com.lanmeren.app.ui.player

internal class ItemContentTypeAtIndex(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
