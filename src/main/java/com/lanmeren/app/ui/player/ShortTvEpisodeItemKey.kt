/*
 * Turns a key function that takes an index and an item into an index-only lookup over items.
 */
package com.lanmeren.app.ui.player

private class ShortTvEpisodeItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
