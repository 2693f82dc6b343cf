/*
 * Loads a title's detail from several sources in order: detailCache unless forceRefresh is set,
 * then nativeApi, then the legacy api, then any cached entry. Both network paths store successes
 * under the same normalized key. If everything fails, the native exception is returned, because
 * the legacy error is discarded.
 */
package com.lanmeren.app.data.repository

import com.lanmeren.app.data.model.DetailResponse
import java.util.concurrent.CancellationException

suspend fun MovieRepository.loadDetail(
    detailPath: String?,
    subjectId: String,
    forceRefresh: Boolean
): Result<DetailResponse> {
    // A null or blank detailPath falls back to subjectId, so detailPath "" with subjectId "42"
    // gives the key "42".
    val key = detailPath?.takeIf { it.isNotBlank() } ?: subjectId
    // When isFakeVaan matches, a fixed path replaces the key, so the cache and both APIs share one
    // entry.
    val normalizedKey = if (MovieRepository.isFakeVaan(subjectId, key)) {
        MovieRepository.REAL_VAAN_SLUG
    } else {
        key
    }
    if (!forceRefresh && MovieRepository.detailCache.containsKey(normalizedKey)) {
        return Result.success(MovieRepository.detailCache[normalizedKey]!!)
    }

    // Holds the caught exception on failure, because success returns from the function directly.
    val nativeFailure = try {
        // Attempt to fetch detail from the native API (using either detailPath or subjectId).
        val envelope = nativeApi.getDetail(normalizedKey)
        check(envelope.code == 0 || envelope.code == 200) { "Title details are unavailable. Please retry." }
        val data = requireNotNull(envelope.data) { "Title details are unavailable." }
        val detail = data.toDetail()
        // Cache successful responses keyed by the resolved path.
        MovieRepository.detailCache[normalizedKey] = detail
        return Result.success(detail)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        e
    }

    // If native fetch fails, fall back to the legacy API endpoint.
    try {
        val envelope = api.getDetail(normalizedKey)
        // Codes 0 and 200 count as success, as in the native check. Null data falls through to the
        // cache.
        if (envelope.code == 0 || envelope.code == 200) {
            val detail = envelope.data?.toDetail()
            if (detail != null) {
                MovieRepository.detailCache[normalizedKey] = detail
                return Result.success(detail)
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Legacy failures are ignored; the cache fallback below decides the result.
    }

    // As a last resort, serve the cached detail if we have one.
    MovieRepository.detailCache[normalizedKey]?.let { return Result.success(it) }
    return Result.failure(nativeFailure)
}
