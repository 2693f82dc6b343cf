/*
 * Turns an index into the key computed for that item.
 */
package com.lanmeren.app.ui.screens

import com.lanmeren.app.data.model.MovieItem

internal class ShortTvScreenMovieItemKey(private val key: (List<MovieItem>) -> Any, private val items: List<List<MovieItem>>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
