/*
 * Renders the catalog section at an index as a section row, passing it a remembered play wrapper
 * and the movie click handler.
 */
package com.lanmeren.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lanmeren.app.data.model.CatalogSection
import com.lanmeren.app.data.model.MovieItem

@Composable
internal fun LazyItemScope.ShortTvScreenSectionItem(
    items: List<CatalogSection>,
    onPlayShort: (String, String, String, String) -> Unit,
    onMovieClick: (MovieItem) -> Unit,
    index: Int
) {
        val section = items[index]
        // Keyed on onPlayShort so the wrapper survives recomposition and is rebuilt only when that
        // callback changes.
        val onPlaySectionShort = remember(onPlayShort) {
            shortTvPlayHandler(onPlayShort)
        }
        ShortTvSectionRow(
            section,
            onPlaySectionShort,
            onMovieClick
        )
}
