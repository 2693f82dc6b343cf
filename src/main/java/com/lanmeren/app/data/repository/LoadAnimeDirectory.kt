/*
 * Serves the curated anime catalog from MovieRepository.ANIME_SPECS through a shared page-1 cache.
 * Each build is filtered by filterSafeCatalog, and page-1 results are stored in
 * animeDirectoryCache. A later page-1 call without forceRefresh returns that cache.
 */
package com.lanmeren.app.data.repository

import com.lanmeren.app.data.model.CatalogResponse
import java.util.concurrent.CancellationException

suspend fun MovieRepository.loadAnimeDirectory(
    forceRefresh: Boolean,
    page: Int,
    pageSize: Int
): Result<CatalogResponse> {
    // Return the cached anime catalog if available
    val cached = MovieRepository.animeDirectoryCache
    // Only page 1 is ever cached, so page 2 always rebuilds even when the cache is filled.
    if (!forceRefresh && page == 1 && cached != null) return Result.success(cached)
    return try {
        // Curated list of anime titles to include in the directory
        val response = buildCuratedCatalog(
            MovieRepository.ANIME_SPECS,
            "Anime",
            page,
            pageSize
        )
        val safeResponse = MovieRepository.filterSafeCatalog(response)
        // Cache the first page of results
        if (page == 1) {
            MovieRepository.animeDirectoryCache = safeResponse
        }
        Result.success(safeResponse)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not wrapped into a Result.
        throw e
    } catch (e: Exception) {
        // Fall back to cached results if the build fails
        val fallback = MovieRepository.animeDirectoryCache
        // On error, page 1 falls back to the cache even when forceRefresh was set; other pages
        // fail.
        if (page == 1 && fallback != null) {
            Result.success(fallback)
        } else {
            Result.failure(e)
        }
    }
}
