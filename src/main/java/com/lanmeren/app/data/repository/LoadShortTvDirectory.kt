/*
 * Builds the Short TV catalog from fixed regional drama lists and curated mixes, then tries to
 * append short-form sections from the upstream home feed. The assembled sections are deduplicated
 * and wrapped in a CatalogResponse whose recommendations also come from the fixed lists. Page-1
 * results are stored in the shared shortTvDirectoryCache on MovieRepository, which answers repeat
 * page-1 calls and is returned when building fails.
 */
package com.lanmeren.app.data.repository

import com.lanmeren.app.data.model.CatalogResponse
import com.lanmeren.app.data.model.CatalogSection
import com.lanmeren.app.data.repository.MovieRepository.Companion.CHINESE_SHORT_TV_DRAMAS
import com.lanmeren.app.data.repository.MovieRepository.Companion.FOREIGN_SHORT_TV_DRAMAS
import com.lanmeren.app.data.repository.MovieRepository.Companion.INDIAN_SHORT_TV_DRAMAS
import com.lanmeren.app.data.repository.MovieRepository.Companion.JAPANESE_SHORT_TV_DRAMAS
import com.lanmeren.app.data.repository.MovieRepository.Companion.KOREAN_SHORT_TV_DRAMAS
import com.lanmeren.app.data.repository.MovieRepository.Companion.shortTvDirectoryCache

/**
 * Errors come back as a Result instead of being thrown, and cancellation is the only exception
 * rethrown.
 */
suspend fun MovieRepository.loadShortTvDirectory(forceRefresh: Boolean, page: Int): Result<CatalogResponse> {
    return try {
        val cached = shortTvDirectoryCache
        // The cache is read only for page 1 without forceRefresh, so any other page or a forced
        // refresh always rebuilds.
        if (!forceRefresh && page == 1 && cached != null) return Result.success(cached)

        val shortSections = mutableListOf<CatalogSection>()

        // Add beautifully curated categories
        shortSections.add(
            CatalogSection(
                id = "shorttv-sec-indian",
                title = "🇮🇳 Trending Indian Short TV (Hindi)",
                type = "Short TV",
                items = INDIAN_SHORT_TV_DRAMAS
            )
        )
        shortSections.add(
            CatalogSection(
                id = "shorttv-sec-korean",
                title = "🇰🇷 Korean Mini-Dramas (Hindi Dubbed)",
                type = "Short TV",
                items = KOREAN_SHORT_TV_DRAMAS
            )
        )
        shortSections.add(
            CatalogSection(
                id = "shorttv-sec-chinese",
                title = "🇨🇳 Chinese CEO & Romance (Hindi Dubbed)",
                type = "Short TV",
                items = CHINESE_SHORT_TV_DRAMAS
            )
        )
        shortSections.add(
            CatalogSection(
                id = "shorttv-sec-japanese",
                title = "🇯🇵 Japanese Thriller & Drama (Hindi Dubbed)",
                type = "Short TV",
                items = JAPANESE_SHORT_TV_DRAMAS
            )
        )
        shortSections.add(
            CatalogSection(
                id = "shorttv-sec-foreign",
                title = "Global & Foreign Mini-Dramas (Dubbed)",
                type = "Short TV",
                items = FOREIGN_SHORT_TV_DRAMAS
            )
        )
        // The fixed indices need FOREIGN_SHORT_TV_DRAMAS to have at least five entries and
        // INDIAN_SHORT_TV_DRAMAS at least three. A shorter list throws IndexOutOfBoundsException,
        // and the outer catch turns that into the cached page-1 response or a failure.
        shortSections.add(
            CatalogSection(
                id = "shorttv-sec-ceo",
                title = "Billionaire & CEO Revenge Dramas",
                type = "Short TV",
                items = listOf(
                    FOREIGN_SHORT_TV_DRAMAS[2],
                    INDIAN_SHORT_TV_DRAMAS[0],
                    FOREIGN_SHORT_TV_DRAMAS[4]
                )
            )
        )
        shortSections.add(
            CatalogSection(
                id = "shorttv-sec-romance",
                title = "Romance & Forbidden Love Stories",
                type = "Short TV",
                items = listOf(
                    FOREIGN_SHORT_TV_DRAMAS[0],
                    INDIAN_SHORT_TV_DRAMAS[1],
                    FOREIGN_SHORT_TV_DRAMAS[3]
                )
            )
        )
        shortSections.add(
            CatalogSection(
                id = "shorttv-sec-thrillers",
                title = "Fast-Paced Mystery & Comebacks",
                type = "Short TV",
                items = listOf(
                    FOREIGN_SHORT_TV_DRAMAS[1],
                    INDIAN_SHORT_TV_DRAMAS[2],
                    FOREIGN_SHORT_TV_DRAMAS[4]
                )
            )
        )

        // Try fetching upstream native Short TV operating list as enrichment
        runCatching {
            // runCatching swallows any error from the network call or from normalization, so the
            // curated sections are still returned when upstream is unavailable; a cancellation is
            // thrown on below.
            val upstream = nativeApi.getHome()
            val (upstreamSections, _) = normalizeOperatingList(upstream.data?.operatingList, "shorttv_upstream")
            // A section is kept if its title contains "Short" in any case, or if at least one item
            // already has subjectType 7. For example, a "Hot Shorts" row qualifies by its title
            // alone.
            val shortUpstream = upstreamSections.filter { it.title.contains("Short", ignoreCase = true) || it.items.any { item -> item.subjectType == 7 } }
            if (shortUpstream.isNotEmpty()) {
                // Every item in a kept section is copied with subjectType set to 7, so mixed
                // sections become uniformly typed.
                shortSections.addAll(shortUpstream.map { section ->
                    section.copy(items = section.items.map { it.copy(subjectType = 7) })
                })
            }
        }.onFailure { if (it is kotlin.coroutines.cancellation.CancellationException) throw it }

        // totalSections counts shortSections before deduplicateSections runs, so it is the number of
        // sections built, upstream ones included.
        val response = CatalogResponse(
            sections = deduplicateSections(shortSections),
            banners = listOf(
                INDIAN_SHORT_TV_DRAMAS[0],
                FOREIGN_SHORT_TV_DRAMAS[0],
                INDIAN_SHORT_TV_DRAMAS[1],
                FOREIGN_SHORT_TV_DRAMAS[2]
            ),
            totalSections = shortSections.size,
            hasMore = false
        )
        // A forced refresh on page 1 still overwrites the cache, so the next unforced call sees
        // the fresh data.
        if (page == 1) shortTvDirectoryCache = response
        Result.success(response)
    } catch (e: kotlin.coroutines.cancellation.CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of becoming a failed Result.
        throw e
    } catch (e: Exception) {
        val cached = shortTvDirectoryCache
        // On failure, an existing page-1 cache is returned as success. With no cache, or on a
        // later page, the exception is wrapped in Result.failure.
        if (page == 1 && cached != null) Result.success(cached) else Result.failure(e)
    }
}
