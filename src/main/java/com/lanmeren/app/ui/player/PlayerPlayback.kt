/*
 * Loads streams into the cinema player. A stream's sources become candidates, (label, url) pairs
 * ordered highest resolution first; playCandidate hands one of them to ExoPlayer through the
 * shared HTTP data source factory, and switchQuality and selectAdaptiveQuality change what plays.
 * SwapPlay fetches an episode's stream from MovieRepository and starts its first candidate, and
 * cinemaPlayerScreenPlayEpisode moves the player screen to another episode through it.
 */
package com.lanmeren.app.ui.player

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.lanmeren.app.data.history.WatchHistoryManager
import com.lanmeren.app.data.model.StreamSource
import com.lanmeren.app.data.repository.MovieRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One playable source of a stream: its quality label and its URL. */
typealias StreamCandidate = Pair<String, String>

/** One entry of the quality picker: its label and the index of the candidate it plays. */
typealias QualityOption = Pair<String, Int>

/**
 * Sets the URL on the player as a progressive or HLS item (by ".m3u8" in the URL, as the short-TV
 * player decides) read through [httpDataSourceFactory], starting at [seekTo] milliseconds.
 */
private fun loadStreamUrl(
    player: ExoPlayer,
    httpDataSourceFactory: HttpDataSource.Factory,
    url: String,
    seekTo: Long,
    shouldPlayWhenReady: Boolean
) {
    val mimeType = if (url.contains(".m3u8", ignoreCase = true)) MimeTypes.APPLICATION_M3U8 else MimeTypes.VIDEO_MP4
    val mediaItem = MediaItem.Builder().setUri(url).setMimeType(mimeType).build()
    player.setMediaSource(DefaultMediaSourceFactory(httpDataSourceFactory).createMediaSource(mediaItem), seekTo)
    player.prepare()
    player.playWhenReady = shouldPlayWhenReady
}

/**
 * Plays candidate [index] of candidatesState and records it as the current one. An index outside
 * the list (no candidates, as in offline play) does nothing.
 */
internal fun playCandidate(
    player: ExoPlayer,
    httpDataSourceFactory: HttpDataSource.Factory,
    playbackErrorState: MutableState<String?>,
    isBufferingState: MutableState<Boolean>,
    candidatesState: MutableState<List<Pair<String, String>>>,
    candidateIndexState: MutableIntState,
    streamUrlState: MutableState<String>,
    index: Int,
    seekTo: Long,
    shouldPlayWhenReady: Boolean
) {
    val candidate = candidatesState.value.getOrNull(index) ?: return
    candidateIndexState.intValue = index
    streamUrlState.value = candidate.second
    playbackErrorState.value = null
    // The listener clears the flag once the player leaves BUFFERING.
    isBufferingState.value = true
    loadStreamUrl(player, httpDataSourceFactory, candidate.second, seekTo, shouldPlayWhenReady)
}

/**
 * Switches to another source of the same stream from where playback is. Picking the source that
 * already plays changes nothing unless it has failed.
 */
internal fun switchQuality(
    player: ExoPlayer,
    httpDataSourceFactory: HttpDataSource.Factory,
    streamCandidatesState: MutableState<List<Pair<String, String>>>,
    currentPositionState: MutableLongState,
    bufferingMessageState: MutableState<String>,
    isBufferingState: MutableState<Boolean>,
    playbackErrorState: MutableState<String?>,
    candidateIndexState: MutableIntState,
    streamUrlState: MutableState<String>,
    targetIndex: Int,
    targetLabel: String
) {
    if (targetIndex == candidateIndexState.intValue && playbackErrorState.value == null) return
    bufferingMessageState.value = "Switching to $targetLabel..."
    playCandidate(
        player = player,
        httpDataSourceFactory = httpDataSourceFactory,
        playbackErrorState = playbackErrorState,
        isBufferingState = isBufferingState,
        candidatesState = streamCandidatesState,
        candidateIndexState = candidateIndexState,
        streamUrlState = streamUrlState,
        index = targetIndex,
        seekTo = currentPositionState.longValue,
        shouldPlayWhenReady = true
    )
}

/**
 * Limits the video tracks of the playing stream to one height; height 0 ("Auto") lets ExoPlayer
 * adapt again. The player seeks to where it is so the choice applies at once.
 */
internal fun selectAdaptiveQuality(
    player: ExoPlayer,
    selectedAdaptiveHeight: MutableIntState,
    bufferingMessage: MutableState<String>,
    isBuffering: MutableState<Boolean>,
    height: Int,
    qualityLabel: String
) {
    selectedAdaptiveHeight.intValue = height
    val group = player.currentTracks.groups.firstOrNull { it.type == C.TRACK_TYPE_VIDEO }
    val trackIndex = group?.let { g -> (0 until g.length).firstOrNull { g.getTrackFormat(it).height == height } }
    val builder = player.trackSelectionParameters.buildUpon()
    if (group != null && trackIndex != null) {
        builder.setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
    } else {
        builder.clearOverridesOfType(C.TRACK_TYPE_VIDEO)
    }
    player.trackSelectionParameters = builder.build()
    bufferingMessage.value = "Switching to $qualityLabel..."
    if (player.playbackState != Player.STATE_IDLE) {
        isBuffering.value = true
        player.seekTo(player.currentPosition)
    }
}

/** What SwapPlay started: the stream's candidates, its quality options and the candidate playing. */
internal class SwapResult(
    val candidates: List<StreamCandidate>,
    val availableQualities: List<QualityOption>,
    val candidateIndex: Int
)

/**
 * Loads an episode's stream onto a player:
 * `SwapPlay.setContext(context).onStatusChange { }.onMessage { }.placeOn(player).swap(...)`.
 */
internal object SwapPlay {

    /**
     * The data source of every stream the cinema player loads. It carries the Referer of the stream
     * loaded last, so a failover or quality switch asks the server the same way.
     */
    val httpDataSourceFactory: DefaultHttpDataSource.Factory = DefaultHttpDataSource.Factory()
        .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/148.0.0.0 Safari/537.36")
        .setAllowCrossProtocolRedirects(true)

    fun setContext(context: Context) = Request(context.applicationContext)

    class Request internal constructor(private val context: Context) {
        private var statusCallback: (Boolean) -> Unit = {}
        private var messageCallback: (String) -> Unit = {}
        private var player: ExoPlayer? = null
        private var season = 1

        /** Told true while the stream loads and false when nothing could be started. */
        fun onStatusChange(callback: (Boolean) -> Unit) = apply { statusCallback = callback }

        fun onMessage(callback: (String) -> Unit) = apply { messageCallback = callback }

        fun placeOn(player: ExoPlayer) = apply { this.player = player }

        /** The season the episode belongs to; season 1 unless given. */
        fun inSeason(season: Int) = apply { this.season = season }

        /**
         * Fetches the stream, plays its best source from the episode's saved position (none when
         * the episode was finished) and returns what it started, or null when the stream has no
         * playable source or could not be fetched.
         */
        suspend fun swap(subjectId: String, detailPath: String, ep: Int, title: String, posterUrl: String): SwapResult? {
            val target = player ?: return null
            statusCallback(true)
            messageCallback(if (ep > 0) "Loading $title • Episode $ep..." else "Loading $title...")
            val stream = MovieRepository().getStream(subjectId, detailPath, season, ep).getOrNull()
            val sources = stream?.let { it.sources + it.hls }.orEmpty()
                .sortedWith(ThenByMp4Descending<StreamSource>(ResolutionDescending()))
            if (sources.isEmpty()) {
                statusCallback(false)
                return null
            }
            sources.first().referer?.takeIf { it.isNotBlank() }?.let {
                httpDataSourceFactory.setDefaultRequestProperties(mapOf("Referer" to it))
            }
            // A source without a readable height keeps its own quality label, e.g. "Auto".
            val candidates = sources.map { source ->
                (extractRes(source).takeIf { it > 0 }?.let { "${it}p" } ?: source.quality) to source.playUrl
            }
            val saved = WatchHistoryManager(context).getProgress(subjectId, season, ep)
                ?.takeIf { it.season == season && it.episode == ep && !it.isFinished }
            // The player is used on the main thread only.
            withContext(Dispatchers.Main) {
                loadStreamUrl(target, httpDataSourceFactory, candidates.first().second, saved?.positionMs ?: 0L, true)
            }
            return SwapResult(candidates, candidates.mapIndexed { index, candidate -> candidate.first to index }, 0)
        }
    }
}

/**
 * The episode load in flight on the player screen: a later episode's load cancels it, so the last
 * episode chosen is the one that plays, and so does leaving the screen.
 */
internal var episodeSwapJob: Job? = null

/**
 * Returns the season tab's value; the getter of the screen's `selectedSeasonTab` state.
 */
internal fun selectedSeason(selectedSeasonTab: MutableIntState): Int = selectedSeasonTab.intValue

/**
 * Moves the player screen to episode [ep] of [season] of the current title: the episode being
 * left keeps its place in history, the player stops, the screen's episode state changes and
 * SwapPlay loads the new episode. Choosing the episode that plays only closes the sheet.
 */
internal fun cinemaPlayerScreenPlayEpisode(
    player: ExoPlayer?,
    historyManager: WatchHistoryManager,
    posterUrl: String,
    context: Context,
    currentSeason: MutableIntState,
    currentEpisode: MutableIntState,
    isEpisodesSheetOpen: MutableState<Boolean>,
    showNextEpisodeOverlay: MutableState<Boolean>,
    currentSubjectId: MutableState<String>,
    currentDetailPath: MutableState<String>,
    currentTitle: MutableState<String>,
    selectedSeasonTab: MutableIntState,
    currentPosition: MutableLongState,
    duration: MutableLongState,
    bufferedPosition: MutableLongState,
    candidates: MutableState<List<Pair<String, String>>>,
    qualityOptions: MutableState<List<Pair<String, Int>>>,
    candidateIndex: MutableIntState,
    isBuffering: MutableState<Boolean>,
    bufferingMessage: MutableState<String>,
    playbackError: MutableState<String?>,
    season: Int,
    ep: Int
) {
    isEpisodesSheetOpen.value = false
    if (player == null || (season == currentSeason.intValue && ep == currentEpisode.intValue)) return
    historyManager.saveProgress(
        subjectId = currentSubjectId.value,
        detailPath = currentDetailPath.value,
        title = currentTitle.value,
        posterUrl = posterUrl,
        season = currentSeason.intValue,
        episode = currentEpisode.intValue,
        positionMs = player.currentPosition,
        durationMs = player.duration.coerceAtLeast(0L)
    )
    // Back at 0, the old episode's position can't be saved under the new one while it loads.
    player.stop()
    player.seekTo(0L)
    showNextEpisodeOverlay.value = false
    playbackError.value = null
    currentSeason.intValue = season
    currentEpisode.intValue = ep
    selectedSeasonTab.intValue = season
    currentPosition.longValue = 0L
    duration.longValue = 0L
    bufferedPosition.longValue = 0L
    episodeSwapJob?.cancel()
    episodeSwapJob = CoroutineScope(Dispatchers.Main).launch {
        val swapped = SwapPlay
            .setContext(context)
            .onStatusChange { isBuffering.value = it }
            .onMessage { bufferingMessage.value = it }
            .placeOn(player)
            .inSeason(season)
            .swap(currentSubjectId.value, currentDetailPath.value, ep, currentTitle.value, posterUrl)
        if (swapped != null) {
            candidates.value = swapped.candidates
            qualityOptions.value = swapped.availableQualities
            candidateIndex.intValue = swapped.candidateIndex
        } else {
            playbackError.value = "Failed to load episode $ep"
        }
    }
}
