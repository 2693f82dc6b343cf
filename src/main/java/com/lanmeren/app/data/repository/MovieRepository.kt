/*
 * Resolves playable stream sources for one season and episode of a subject. It tries a player
 * domain through nativeApi first and falls back to api when that yields nothing or fails.
 * getStream normalises its inputs, builds a cache key and returns any cached StreamResponse
 * straight away. Otherwise it requests the play data, looks up the player domain again once after
 * a failed request, retries with swapped 0/1 numbering and maps the items with toSource. The
 * companion holds state shared by every instance: a concurrent response cache and the last known
 * player domain, which getStream overwrites after a lookup.
 */
package com.lanmeren.app.data.repository

import com.lanmeren.app.data.api.MovieboxNativeService
import com.lanmeren.app.data.api.LanmerenApiService
import com.lanmeren.app.data.model.StreamResponse
import com.lanmeren.app.data.model.StreamSource
import com.lanmeren.app.data.model.UpstreamPlayResponse
import com.lanmeren.app.data.model.UpstreamStreamItem
import java.util.concurrent.CancellationException

class MovieRepository(
    private val api: LanmerenApiService,
    private val nativeApi: MovieboxNativeService,
) {
    companion object {
        /**
         * Shared by all repositories and never evicted. Native results are stored only when they
         * have sources or HLS entries, and fallback results only under the same condition, so
         * empty results are fetched again on the next call.
         */
        private val streamCache = java.util.concurrent.ConcurrentHashMap<String, StreamResponse>()
        /**
         * Starts at the default domain and is replaced by whatever the domain lookup in getStream
         * settles on after a failed play request.
         */
        private var cachedPlayerDomain: String = "https://mzfi.me"

        /**
         * Case-insensitive substring test on both values; a null path counts as empty, so then
         * only the id decides.
         */
        fun isFakeVaan(subjectId: String, detailPath: String?): Boolean {
            val id = subjectId.lowercase()
            val path = detailPath?.lowercase().orEmpty()
            return id.contains("vaan") || id.contains("vvaan") || path.contains("vaan") || path.contains("vvaan")
        }
    }

    suspend fun getStream(
        se: Int,
        ep: Int,
        subjectId: String,
        detailPath: String?,
    ): Result<StreamResponse> {
        // Negative numbers are clamped to 0, e.g. se = -1, ep = 3 becomes 0 and 3.
        val cleanSe = if (se < 0) 0 else se
        val cleanEp = if (ep < 0) 0 else ep
        // A matching subject is replaced by a fixed id. The path falls back to that id when blank,
        // and if the pair still matches, the path is replaced by a fixed one.
        val vaanSubjectId = if (isFakeVaan(subjectId, detailPath)) "5457555768578931920" else subjectId
        val vaanDetailPath = detailPath.takeIf { !it.isNullOrBlank() } ?: vaanSubjectId
        val finalDetailPath = if (isFakeVaan(vaanSubjectId, vaanDetailPath)) "the-vvaan-force-of-the-forrest-cam-82dHRN7F9v6" else vaanDetailPath
        // Joins id, path, season and episode with hyphens, e.g. id 42, path x, se 1, ep 2 gives
        // 42-x-1-2.
        val cacheKey = "$vaanSubjectId-$finalDetailPath-$cleanSe-$cleanEp"

        streamCache[cacheKey]?.let { return Result.success(it) }

        return try {
            val playerDomain = cachedPlayerDomain
            val playReferer = playReferer(playerDomain, vaanSubjectId, finalDetailPath, cleanSe, cleanEp)
            // Null here means the play request threw, not that it returned no streams.
            var nativeSourcesRaw = fetchPlayOrNull(playerDomain, vaanSubjectId, finalDetailPath, cleanSe, cleanEp)

            // A failed request means the cached player domain may be stale, so look it up again
            if (nativeSourcesRaw == null) {
                var freshDomain = "https://mzfi.me"
                try {
                    val rawDomain = nativeApi.getPlayerDomain().data?.trimEnd('/')
                    if (!rawDomain.isNullOrBlank()) {
                        freshDomain = rawDomain
                    }
                } catch (e: Exception) {
                    // keep the default domain
                }
                // Stored even when the lookup threw or came back blank; in that case the cached
                // domain resets to the default.
                cachedPlayerDomain = freshDomain
                // Called without the OrNull wrapper, so a second failure jumps to the outer catch
                // and the api fallback.
                nativeSourcesRaw = fetchPlay(freshDomain, subjectId, finalDetailPath, cleanSe, cleanEp)
            }

            var streams = nativeSourcesRaw?.data
            var streamReferer = playReferer

            // Nothing found: try the swapped season/episode numbering (0 <-> 1)
            if (streams?.streams.isNullOrEmpty() && streams?.hls.isNullOrEmpty() && cleanSe <= 1 && cleanEp <= 1) {
                val swapSe = if (cleanSe == 0) 1 else 0
                val swapEp = if (cleanEp == 0) 1 else 0
                val swapReferer = playReferer(playerDomain, subjectId, finalDetailPath, swapSe, swapEp)
                val swapped = fetchPlayOrNull(playerDomain, subjectId, finalDetailPath, swapSe, swapEp)?.data
                if (!swapped?.streams.isNullOrEmpty() || !swapped?.hls.isNullOrEmpty()) {
                    streams = swapped
                    streamReferer = swapReferer
                }
            }

            // A missing hasResource flag counts as false and selects the not-found message below,
            // even when sources were mapped.
            val hasResource = streams?.hasResource ?: false
            val nativeSources = streams?.streams.orEmpty().map { stream ->
                stream.toSource(defaultType = "MP4", referer = streamReferer)
            }
            val nativeHls = streams?.hls.orEmpty().map { hls ->
                hls.toSource(defaultType = "HLS", referer = streamReferer)
            }

            // An empty native result defers wholly to api. An exception from fetchApiStream here
            // reaches the catch below, which calls the api once more.
            if (nativeSources.isEmpty() && nativeHls.isEmpty()) {
                val fallbackResponse = fetchApiStream(subjectId, finalDetailPath, cleanSe, cleanEp)
                if (fallbackResponse.sources.isNotEmpty() || fallbackResponse.hls.isNotEmpty()) {
                    streamCache[cacheKey] = fallbackResponse
                }
                return Result.success(fallbackResponse)
            }

            val response = StreamResponse(
                hasResource = hasResource,
                sources = nativeSources,
                hls = nativeHls,
                freeDownloads = streams?.freeNum,
                message = if (hasResource) null else "No stream found for this episode.",
            )
            streamCache[cacheKey] = response
            Result.success(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other error falls back to the api without caching. If that also throws, the
            // original error is returned, not the fallback one.
            try {
                Result.success(fetchApiStream(subjectId, finalDetailPath, cleanSe, cleanEp))
            } catch (fallbackError: Exception) {
                Result.failure(e)
            }
        }
    }

    /** Loads the stream from the API, retrying with swapped season/episode numbering when it is empty. */
    private suspend fun fetchApiStream(subjectId: String, detailPath: String, se: Int, ep: Int): StreamResponse {
        // A failure of this first call propagates to the caller; only a failure of the swapped
        // retry is swallowed.
        var fallbackResponse = api.getStream(subjectId, detailPath, se, ep)
        if (fallbackResponse.sources.isEmpty() && fallbackResponse.hls.isEmpty() && se <= 1 && ep <= 1) {
            try {
                val retryResponse = api.getStream(subjectId, detailPath, if (se == 0) 1 else 0, if (ep == 0) 1 else 0)
                if (retryResponse.sources.isNotEmpty() || retryResponse.hls.isNotEmpty()) {
                    fallbackResponse = retryResponse
                }
            } catch (e: Exception) {
                // keep the first response
            }
        }
        return fallbackResponse
    }

    /**
     * Turns any exception from fetchPlay into null, so callers treat a failed request like a
     * missing response.
     */
    private suspend fun fetchPlayOrNull(playerDomain: String, subjectId: String, detailPath: String, se: Int, ep: Int): UpstreamPlayResponse? {
        return try {
            fetchPlay(playerDomain, subjectId, detailPath, se, ep)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Builds the Referer with playReferer and the Origin from the same domain, so the request URL
     * and its headers agree on domain, id, path, season and episode.
     */
    private suspend fun fetchPlay(playerDomain: String, subjectId: String, detailPath: String, se: Int, ep: Int): UpstreamPlayResponse {
        return nativeApi.getPlayStreams(
            url = "$playerDomain/wefeed-h5api-bff/subject/play?subjectId=$subjectId&se=$se&ep=$ep&detailPath=$detailPath",
            referer = playReferer(playerDomain, subjectId, detailPath, se, ep),
            headers = mapOf(
                "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/148.0.0.0 Safari/537.36",
                "Accept" to "application/json",
                "Origin" to playerDomain,
            ),
        )
    }

    /**
     * The same page URL is attached to each mapped StreamSource, so playback can send the referer
     * the play request used.
     */
    private fun playReferer(playerDomain: String, subjectId: String, detailPath: String, se: Int, ep: Int): String =
        "$playerDomain/spa/videoPlayPage/movies/$detailPath?id=$subjectId&type=/movie/detail&detailSe=$se&detailEp=$ep&lang=en"

    /**
     * Keeps the raw resolutions value and falls back to the given default type when format is
     * null.
     */
    private fun UpstreamStreamItem.toSource(defaultType: String, referer: String?) = StreamSource(
        url = url.orEmpty(),
        referer = referer,
        resolution = resolutions?.toString()?.removeSuffix(".0")?.trim().let {
            when {
                it.isNullOrBlank() || it.equals("null", ignoreCase = true) -> "Auto"
                it.endsWith("p", ignoreCase = true) -> it
                else -> "${it}p"
            }
        },
        resolutions = resolutions,
        format = format ?: defaultType,
        size = size,
    )
}
