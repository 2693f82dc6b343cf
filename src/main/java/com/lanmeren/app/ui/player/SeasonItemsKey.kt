/*
 * Adapts a per-item key function to the index-based form a lazy list asks for.
 */
package com.lanmeren.app.ui.player

// Maps a lazy-list index to the key the caller computes for that item.
internal class SeasonItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An index outside items throws.
        return key(items[index])
    }
}
