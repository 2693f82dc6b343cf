/*
 * The Series tab: the series directory as paged section rows (see CatalogDirectoryScreen).
 */
package com.lanmeren.app.ui.screens

import androidx.compose.runtime.Composable
import com.lanmeren.app.data.model.MovieItem
import com.lanmeren.app.data.repository.MovieRepository
import com.lanmeren.app.data.repository.loadSeriesDirectory

/**
 * Stateless; all paging, caching and error handling live in CatalogDirectoryScreen and the
 * repository.
 */
@Composable
fun SeriesScreen(
    repository: MovieRepository,
    onContentClick: (MovieItem) -> Unit
) {
    // Mirrors MoviesScreen with the series cache and loader; the lambda fixes
    // loadSeriesDirectory's third argument at 6, while CatalogDirectoryScreen supplies force and
    // page.
    CatalogDirectoryScreen(
        cached = repository.cachedSeriesDirectory,
        load = { force, page -> repository.loadSeriesDirectory(force, page, 6) },
        errorText = "Unable to load series. Please check your internet connection.",
        onContentClick = onContentClick
    )
}
