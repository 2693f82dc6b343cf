/*
 * Builds one page of the movies catalog. It fetches operating tabs 2 and 0 at the same time, turns
 * each into sections and banners, merges them with tab 2 first, then runs the result through
 * MovieRepository.filterSafeCatalog before paginating. Page 1 results go into the shared
 * MovieRepository.moviesDirectoryCache, which answers later page-1 calls that are not forced and
 * stands in when an error occurs. When neither tab yields any sections, the directory endpoint on
 * api is used instead.
 */
package com.lanmeren.app.data.repository

import com.lanmeren.app.data.model.CatalogResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// ---------------------------------------------------------------------------
// Movies directory fetch
// The movie tab and the home tab are fetched in parallel and merged.
// ---------------------------------------------------------------------------
internal suspend fun MovieRepository.loadMoviesDirectory(
    forceRefresh: Boolean,
    page: Int,
    pageSize: Int
): Result<CatalogResponse> = coroutineScope {
    // Cache hit on page 1
    MovieRepository.moviesDirectoryCache?.let { cached ->
        if (!forceRefresh && page == 1) return@coroutineScope Result.success(cached)
    }

    try {
        // Each tab call is wrapped in runCatching, so a failure yields null rather than failing
        // the scope, and the other tab can still fill the page.
        val movieDeferred = async { runCatching { nativeApi.getTabOperating(2) }.getOrNull() }
        val homeDeferred  = async { runCatching { nativeApi.getTabOperating(0) }.getOrNull() }

        val movieTabResponse = movieDeferred.await()
        val homeTabResponse  = homeDeferred.await()

        // A null response passes through the safe calls, so a failed tab hands null to
        // normalizeOperatingList.
        val (movieSections, movieBanners) = normalizeOperatingList(movieTabResponse?.data?.operatingList, "movies")
        val (homeSections,  homeBanners)  = normalizeOperatingList(homeTabResponse?.data?.operatingList, "home")

        // Merge: movie tab first, then home
        val allSections = deduplicateSections(movieSections + homeSections)
        // Banners are keyed by actualId, or by displayTitle when actualId is blank, so a movie-tab
        // banner and a home-tab banner with the same key keep only the movie-tab one.
        val allBanners  = (movieBanners + homeBanners)
            .filter { !MovieRepository.isAdultContent(it) }
            .distinctBy { it.actualId.ifBlank { it.displayTitle } }

        // Only non-empty merged sections take this path; banners alone fall through to the
        // directory endpoint.
        if (allSections.isNotEmpty()) {
            // We have real section data — use it directly
            val merged = CatalogResponse(
                sections               = allSections,
                banners                = allBanners,
                totalSections          = allSections.size
            )
            val safe = MovieRepository.filterSafeCatalog(merged)
            val paginated = paginateCatalog(safe.sections, safe.banners, page, pageSize)
            // Only page 1 is cached, matching the page-1 check at the top.
            if (page == 1) MovieRepository.moviesDirectoryCache = paginated
            return@coroutineScope Result.success(paginated)
        }

        // Fallback: movies directory endpoint
        val fallback = MovieRepository.filterSafeCatalog(api.getMoviesDirectory(page, pageSize))
        // The fallback is cached as the endpoint returns it, without local pagination.
        if (page == 1) MovieRepository.moviesDirectoryCache = fallback
        Result.success(fallback)
    } catch (ce: CancellationException) {
        // Cancellation is rethrown before the general catch, so the coroutine still stops rather
        // than being turned into a failure Result.
        throw ce
    } catch (e: Exception) {
        // On error, a cached page 1 is returned even when forceRefresh was set; other pages report
        // the failure.
        if (page == 1) MovieRepository.moviesDirectoryCache?.let { return@coroutineScope Result.success(it) }
        Result.failure(e)
    }
}
