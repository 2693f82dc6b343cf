/*
 * The Movies tab: the movies directory as paged section rows (see CatalogDirectoryScreen).
 */
package com.lanmeren.app.ui.screens

import androidx.compose.runtime.Composable
import com.lanmeren.app.data.model.MovieItem
import com.lanmeren.app.data.repository.MovieRepository
import com.lanmeren.app.data.repository.loadMoviesDirectory

/**
 * Stateless; all paging, caching and error handling live in CatalogDirectoryScreen and the
 * repository.
 */
@Composable
fun MoviesScreen(
    repository: MovieRepository,
    onContentClick: (MovieItem) -> Unit
) {
    // Only the cache source, loader and error text differ from SeriesScreen; the lambda fixes
    // loadMoviesDirectory's third argument at 6, while CatalogDirectoryScreen supplies force and
    // page.
    CatalogDirectoryScreen(
        cached = repository.cachedMoviesDirectory,
        load = { force, page -> repository.loadMoviesDirectory(force, page, 6) },
        errorText = "Unable to load movies. Please check your internet connection.",
        onContentClick = onContentClick
    )
}
