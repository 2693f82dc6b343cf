/*
 * Searches by trimmed query, trying searchInternal first and the API search when that returns
 * nothing or throws, with adult items removed and Hindi items prioritized on the API path. Results
 * live in MovieRepository.searchCache keyed by the trimmed query, consulted first unless
 * forceRefresh is set and used as a last resort when every call fails.
 */
package com.lanmeren.app.data.repository

import com.lanmeren.app.data.model.MovieItem
import java.util.concurrent.CancellationException

internal suspend fun MovieRepository.searchResult(query: String, forceRefresh: Boolean): Result<List<MovieItem>> {
    val normalizedQuery = query.trim()
    if (!forceRefresh && MovieRepository.searchCache.containsKey(normalizedQuery)) {
        return Result.success(MovieRepository.searchCache[normalizedQuery]!!)
    }
    return try {
        val response = searchInternal(normalizedQuery)

        // An empty internal result is not cached; the API is tried instead.
        if (response.isNotEmpty()) {
            MovieRepository.searchCache[normalizedQuery] = response
            return Result.success(response)
        }

        // Fall back to the API search when the internal search finds nothing
        val fallbackResponse = api.search(normalizedQuery)
        val fallbackFiltered = fallbackResponse.items.filterNot { MovieRepository.isAdultContent(it) }
        val fallbackHindi = prioritizeHindiItems(fallbackFiltered)
        MovieRepository.searchCache[normalizedQuery] = fallbackHindi
        return Result.success(fallbackHindi)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any failure, including one from the first API call, triggers one more API attempt.
        try {
            val fallbackResponse = api.search(normalizedQuery)
            val fallbackFiltered = fallbackResponse.items.filterNot { MovieRepository.isAdultContent(it) }
            val fallbackHindi = prioritizeHindiItems(fallbackFiltered)
            MovieRepository.searchCache[normalizedQuery] = fallbackHindi
            Result.success(fallbackHindi)
        } catch (e2: CancellationException) {
            throw e2
        } catch (e2: Exception) {
            val fallbackSearch = MovieRepository.searchCache[normalizedQuery]
            if (fallbackSearch != null) {
                Result.success(fallbackSearch)
            } else {
                // The original exception e is reported, not e2.
                Result.failure(e)
            }
        }
    }
}
