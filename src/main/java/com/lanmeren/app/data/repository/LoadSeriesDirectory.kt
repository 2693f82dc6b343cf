/*
 * Builds one page of the series catalog from operating tab 3. It uses those sections alone when
 * there are at least pageSize of them, and otherwise appends sections and banners from
 * buildCuratedCatalog over SERIES_SPECS. Either way the merged catalog is deduplicated, passed
 * through MovieRepository.filterSafeCatalog and paginated. Page 1 is kept in the shared
 * MovieRepository.seriesDirectoryCache, which answers page-1 calls that are not forced and stands
 * in when an exception escapes.
 */
package com.lanmeren.app.data.repository

import com.lanmeren.app.data.model.CatalogResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope

// ---------------------------------------------------------------------------
// Series directory fetch
// Tab 3 sections are used directly when there are enough of them; otherwise
// they are supplemented with a curated catalog.
// ---------------------------------------------------------------------------
internal suspend fun MovieRepository.loadSeriesDirectory(
    forceRefresh: Boolean,
    page: Int,
    pageSize: Int
): Result<CatalogResponse> = coroutineScope {
    // The cache short-circuits only page 1 without forceRefresh; later pages are always rebuilt.
    MovieRepository.seriesDirectoryCache?.let { cached ->
        if (!forceRefresh && page == 1) return@coroutineScope Result.success(cached)
    }

    return@coroutineScope try {
        // A failed tab 3 call becomes null, so the curated filler below still produces a page
        // rather than an error.
        val tab3Response = runCatching { nativeApi.getTabOperating(3) }.getOrNull()
        val (tab3Sections, tab3Banners) = normalizeOperatingList(tab3Response?.data?.operatingList, "series")

        // For example, with pageSize 20, 25 tab 3 sections skip the filler, while 12 sections get
        // curated sections appended after them.
        if (tab3Sections.size >= pageSize) {
            // Tab 3 has enough sections
            val merged = CatalogResponse(
                sections               = deduplicateSections(tab3Sections),
                banners                = tab3Banners,
                totalSections          = tab3Sections.size
            )
            val safe = MovieRepository.filterSafeCatalog(merged)
            val paginated = paginateCatalog(safe.sections, safe.banners, page, pageSize)
            if (page == 1) MovieRepository.seriesDirectoryCache = paginated
            return@coroutineScope Result.success(paginated)
        }

        // Tab 3 sparse — supplement with curated filler
        val filler = buildCuratedCatalog(MovieRepository.SERIES_SPECS, "Series", page, pageSize)
        // Tab 3 sections lead the combined list, ahead of the curated filler.
        val allSections = deduplicateSections(tab3Sections + filler.sections)
        // Banners use the same key as the movies directory, actualId or else displayTitle, and the
        // tab 3 banner wins on a clash.
        val allBanners = (tab3Banners + filler.banners).distinctBy { it.actualId.ifBlank { it.displayTitle } }

        val merged = CatalogResponse(
            sections               = allSections,
            banners                = allBanners,
            totalSections          = allSections.size
        )
        val safe = MovieRepository.filterSafeCatalog(merged)
        val paginated = paginateCatalog(safe.sections, safe.banners, page, pageSize)
        if (page == 1) MovieRepository.seriesDirectoryCache = paginated
        Result.success(paginated)
    } catch (ce: CancellationException) {
        // Rethrown so that cancellation propagates rather than becoming a failure Result.
        throw ce
    } catch (e: Exception) {
        // An error on page 1 falls back to any cached page, even when forceRefresh was set.
        if (page == 1) MovieRepository.seriesDirectoryCache?.let { return@coroutineScope Result.success(it) }
        Result.failure(e)
    }
}
