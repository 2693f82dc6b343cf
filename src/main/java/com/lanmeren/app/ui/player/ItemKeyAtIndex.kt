/*
 * Turns a list index into the key of the item at that index.
 */
package com.lanmeren.app.ui.player

internal class ItemKeyAtIndex(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
