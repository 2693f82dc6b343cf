/*
 * Renders the entry at an index, a list of movies, as a full-width row of vertical cards. Each
 * movie sits in a Box of weight 1, so the cards share the width equally. Each card gets play and
 * info callbacks that are remembered wrappers bound to its movie.
 */
package com.lanmeren.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanmeren.app.data.model.MovieItem

@Composable
internal fun LazyItemScope.ShortTvScreenMovieRowItem(
    items: List<List<MovieItem>>,
    onPlayShort: (String, String, String, String) -> Unit,
    onMovieClick: (MovieItem) -> Unit,
    index: Int
) {
        val row = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            row.forEach { movie ->
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // Keyed on the callback and the movie so each card keeps the same wrapper
                    // until either one changes.
                    val onClick = remember(onPlayShort, movie) {
                        shortTvCardPlayHandler(onPlayShort, movie)
                    }
                    val onInfoClick = remember(onMovieClick, movie) {
                        ShortTvSectionInfoClick(onMovieClick, movie)
                    }
                    ShortTvVerticalCard(
                        movie,
                        onClick,
                        onInfoClick
                    )
                }
            }
            // Keep a lone card at half width
            if (row.size == 1) {
                // The single card and this spacer split the space left after the 12 dp gap, so the
                // card is as wide as one card in a two-card row.
                Spacer(modifier = Modifier.weight(1f))
            }
        }
}
