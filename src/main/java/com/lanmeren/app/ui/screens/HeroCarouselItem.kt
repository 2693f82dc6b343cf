/*
 * Renders the hero carousel as one lazy-list item, passing the movies and both click callbacks
 * straight through.
 */
package com.lanmeren.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanmeren.app.data.model.MovieItem
import com.lanmeren.app.ui.components.HeroCarousel

@Composable
fun LazyItemScope.HeroCarouselItem(
    heroMovies: List<MovieItem>,
    onPlayClick: (MovieItem) -> Unit,
    onMovieClick: (MovieItem) -> Unit
) {
    // The text argument is fixed, so it never varies with the movies passed in.
    HeroCarousel(
        heroMovies,
        "TRENDING PREMIERE",
        onPlayClick,
        onMovieClick
    )
}
