/*
 * Zero-argument click handler that passes its stored movie to onPlayClick when invoked.
 */
package com.lanmeren.app.ui.screens

import com.lanmeren.app.data.model.MovieItem

internal class ShortTvSectionPlayClick(
    private val onPlayClick: (MovieItem) -> Unit,
    private val item: MovieItem
) : () -> Unit {
    override fun invoke() {
        onPlayClick(item)
    }
}
