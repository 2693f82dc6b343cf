/*
 * Turns an index into the key computed for that item.
 */
package com.lanmeren.app.ui.screens

import com.lanmeren.app.data.model.MovieItem

internal class ShortTvSectionRowItemKey(private val key: (MovieItem) -> Any, private val items: List<MovieItem>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
