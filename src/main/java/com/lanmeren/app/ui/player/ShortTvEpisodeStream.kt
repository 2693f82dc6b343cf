/*
 * Resolves a playable URL for one episode and applies it to the player on the main thread. It
 * looks in the shared cache first, keyed by episode number, and otherwise takes the first source
 * the repository returns. It then stores the next episode's URL in the same cache, and any
 * exception is shown as a playback error.
 */
package com.lanmeren.app.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.lanmeren.app.data.repository.MovieRepository
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadEpisodeStream(
    streamCache: ConcurrentHashMap<Int, String>,
    epNumber: Int,
    repository: MovieRepository,
    subjectId: String,
    detailPath: String,
    initialSeason: Int,
    totalEpisodes: Int,
    exoPlayer: ExoPlayer,
    playbackError: MutableState<String?>,
    isBuffering: MutableState<Boolean>
) {
    try {
        var streamUrl = streamCache[epNumber]
        
        // A blank cached entry counts as missing, and only a non-blank URL is cached, so a failed
        // lookup is retried on the next call.
        if (streamUrl.isNullOrBlank()) {
            val streamResult = repository.getStream(subjectId, detailPath, initialSeason, epNumber)
            if (streamResult.isSuccess) {
                streamUrl = streamResult.getOrNull()?.sources?.firstOrNull()?.url
                if (!streamUrl.isNullOrBlank()) {
                    streamCache[epNumber] = streamUrl
                }
            }
        }

        withContext(Dispatchers.Main) {
            loadEpisodeStream(streamUrl, exoPlayer, playbackError, isBuffering)
        }

        // Proactive prefetch for next episode
        val nextEp = epNumber + 1
        // The prefetch runs only if the next number is within totalEpisodes and not yet cached, so
        // episode 10 of 10 skips it. A failed result leaves the cache unchanged.
        if (nextEp <= totalEpisodes && !streamCache.containsKey(nextEp)) {
            val nextUrl = repository.getStream(subjectId, detailPath, initialSeason, nextEp).getOrNull()?.sources?.firstOrNull()?.url
            if (nextUrl != null) streamCache[nextEp] = nextUrl
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            showEpisodeLoadError(e, playbackError, isBuffering)
        }
    }
}
