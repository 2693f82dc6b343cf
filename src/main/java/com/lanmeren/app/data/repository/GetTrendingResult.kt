/*
 * Builds the trending catalog by fetching the home and tab2 operating lists concurrently, merging
 * their normalized sections and banners, pinning a short-drama section at index 1, filtering
 * unsafe content and paginating. MovieRepository.trendingCache holds page 1 only: it is read first
 * unless forceRefresh is set, written on every page-1 success, and served again when a page-1
 * fetch throws.
 */
package com.lanmeren.app.data.repository

import com.lanmeren.app.data.model.CatalogResponse
import com.lanmeren.app.data.model.CatalogSection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Fetches merged home+tab2 catalog when upstream sections are available; otherwise falls back to `api.getTrending`. */
internal suspend fun MovieRepository.getTrendingResult(
    forceRefresh: Boolean,
    page: Int,
    pageSize: Int
): Result<CatalogResponse> {
    val cachedTrending = MovieRepository.trendingCache
    // Only page 1 is served from the cache; later pages always refetch.
    if (!forceRefresh && page == 1 && cachedTrending != null) {
        return Result.success(cachedTrending)
    }
    // Inside coroutineScope a failing fetch cancels its sibling and rethrows from await into the
    // catch below.
    return coroutineScope {
        try {
            val homeDeferred = async { homeOperatingOrNull() }
            val tab2Deferred = async { tab2OperatingOrNull() }
            // Both requests start before either await, so they run in parallel.
            val homeResponse = homeDeferred.await()
            val tab2Response = tab2Deferred.await()

            val (homeSections, homeBanners) = normalizeOperatingList(homeResponse?.data?.operatingList, "home")
            val (tab2Sections, tab2Banners) = normalizeOperatingList(tab2Response?.data?.operatingList, "tab2")

            val mergedSections = deduplicateSections(homeSections + tab2Sections).toMutableList()

            // Keep a short-drama section in the second slot, adding a curated one if none exists
            val shortDramaIndex = mergedSections.indexOfFirst { it.title.contains("Short", ignoreCase = true) }
            // Index 0 or 1 stays put; e.g. a match at index 4 moves to 1, shifting former indexes
            // 1 to 3 down by one.
            if (shortDramaIndex > 1) {
                val sec = mergedSections.removeAt(shortDramaIndex)
                mergedSections.add(1, sec)
            } else if (shortDramaIndex == -1) {
                val pinnedSection = CatalogSection(
                    id = "home-curated-shorts",
                    title = "Short TV & Reels Dramas",
                    group = "Explore",
                    type = "SUBJECTS_MOVIE",
                    items = MovieRepository.POPULAR_SHORT_TV_DRAMAS
                )
                // On an empty list the index clamps to 0, so the pinned section becomes the only
                // entry.
                mergedSections.add(1.coerceAtMost(mergedSections.size), pinnedSection)
            }

            // distinctBy keeps the first banner per key, so home banners beat tab2 duplicates; a
            // blank actualId keys by displayTitle instead.
            val mergedBanners = (homeBanners + tab2Banners)
                .filterNot { MovieRepository.isAdultContent(it) }
                .distinctBy { it.actualId.ifBlank { it.displayTitle } }

            // The pinned short-drama row alone doesn't count: without upstream rows the app API's
            // trending list is used, and when that fails too, the cached page below.
            if (homeSections.isNotEmpty() || tab2Sections.isNotEmpty()) {
                val merged = MovieRepository.filterSafeCatalog(
                    CatalogResponse(
                        sections = mergedSections,
                        banners = mergedBanners,
                        totalSections = mergedSections.size
                    )
                )
                val paginated = paginateCatalog(merged.sections, merged.banners, page, pageSize)
                if (page == 1) MovieRepository.trendingCache = paginated
                Result.success(paginated)
            } else {
                val response = api.getTrending(page, pageSize)
                val safeResponse = MovieRepository.filterSafeCatalog(response)
                if (page == 1) MovieRepository.trendingCache = safeResponse
                Result.success(safeResponse)
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation reaches the parent instead of becoming a failed Result.
            throw e
        } catch (e: Exception) {
            // A stale page-1 cache is preferred over an error; other pages fail.
            if (page == 1) {
                val fallbackTrending = MovieRepository.trendingCache
                if (fallbackTrending != null) {
                    return@coroutineScope Result.success(fallbackTrending)
                }
            }
            Result.failure(e)
        }
    }
}
