/*
 * Turns an index into the content type computed for its item.
 */
package com.lanmeren.app.ui.screens

internal class ShortTvScreenMovieItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
