/*
 * Zero-argument click handler that passes its stored movie to onInfoClick when invoked.
 */
package com.lanmeren.app.ui.screens

import com.lanmeren.app.data.model.MovieItem

internal class ShortTvSectionInfoClick(
    private val onInfoClick: (MovieItem) -> Unit,
    private val item: MovieItem
) : () -> Unit {
    override fun invoke() {
        onInfoClick(item)
    }
}
