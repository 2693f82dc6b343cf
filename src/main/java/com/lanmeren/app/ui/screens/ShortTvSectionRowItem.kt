/*
 * Renders the card at a given index of a lazy row, binding that item to its own play and info
 * callbacks.
 */
package com.lanmeren.app.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanmeren.app.data.model.MovieItem

internal class ShortTvSectionRowItem(
  private val items: List<MovieItem>,
  private val onPlayClick: (MovieItem) -> Unit,
  private val onInfoClick: (MovieItem) -> Unit
) {
  @Composable
  operator fun LazyItemScope.invoke(index: Int) {
    // The index must lie within the list's bounds, or this throws.
    val item = items[index]
    // Keyed on the callback and the item, so recomposition reuses the same lambda until either one
    // changes.
    val playHandler = remember(onPlayClick, item) { { onPlayClick(item) } }
    val infoHandler = remember(onInfoClick, item) { { onInfoClick(item) } }
    ShortTvVerticalCard(
        item = item,
        onPlayClick = playHandler,
        onInfoClick = infoHandler,
        modifier = Modifier.width(136.dp)
    )
  }
}
