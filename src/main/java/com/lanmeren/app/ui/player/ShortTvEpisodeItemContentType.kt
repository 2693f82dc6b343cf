/*
 * Gives the grid a content-type lookup that returns null for every valid index.
 */
package com.lanmeren.app.ui.player

private class ShortTvEpisodeItemContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    // Items carry no content type; the lookup only checks the index
    override operator fun invoke(index: Int): Any? {
        // An index outside items throws here instead of returning null.
        items[index]
        return null
    }
}
