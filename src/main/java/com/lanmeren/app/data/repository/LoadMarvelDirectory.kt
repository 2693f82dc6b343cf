/*
 * Serves the curated Marvel catalog from MovieRepository.MARVEL_SPECS behind marvelDirectoryCache.
 * A page-1 request without forceRefresh is answered from the cache. Otherwise the catalog is
 * rebuilt, passed through filterSafeCatalog, and cached when it is page 1.
 */
package com.lanmeren.app.data.repository

import com.lanmeren.app.data.model.CatalogResponse
import java.util.concurrent.CancellationException

suspend fun MovieRepository.loadMarvelDirectory(
    forceRefresh: Boolean,
    page: Int,
    pageSize: Int
): Result<CatalogResponse> {
    // Return the cached Marvel catalog if available
    val cached = MovieRepository.marvelDirectoryCache
    // The cache holds page 1 only, so any later page triggers a fresh build.
    if (!forceRefresh && page == 1 && cached != null) return Result.success(cached)
    return try {
        // Curated list of Marvel titles to include in the directory
        val response = buildCuratedCatalog(
            MovieRepository.MARVEL_SPECS,
            "Marvel",
            page,
            pageSize
        )
        val safeResponse = MovieRepository.filterSafeCatalog(response)
        // Cache the first page of results
        if (page == 1) {
            MovieRepository.marvelDirectoryCache = safeResponse
        }
        Result.success(safeResponse)
    } catch (e: CancellationException) {
        // Cancellation propagates instead of becoming a failure Result.
        throw e
    } catch (e: Exception) {
        // Fall back to cached results if the build fails
        val fallback = MovieRepository.marvelDirectoryCache
        // A failed build of page 1 reuses the cache even after forceRefresh; other pages return
        // the error.
        if (page == 1 && fallback != null) {
            Result.success(fallback)
        } else {
            Result.failure(e)
        }
    }
}
