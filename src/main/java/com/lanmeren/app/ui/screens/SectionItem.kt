/*
 * Renders the section at the given index as a catalog row, forwarding movie clicks.
 */
package com.lanmeren.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanmeren.app.data.model.CatalogSection
import com.lanmeren.app.data.model.MovieItem
import com.lanmeren.app.ui.components.SectionRow

@Composable
fun LazyItemScope.SectionItem(
    items: List<CatalogSection>,
    index: Int,
    onMovieClick: (MovieItem) -> Unit
) {
    // The index must lie within items, or this lookup throws.
    val section = items[index]
    SectionRow(
        section,
        onMovieClick
    )
}
