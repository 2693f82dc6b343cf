/*
 * The movie and series player. It is started online for a subject's season and episode, or
 * offline for a downloaded file. CinemaPlayerScreen draws the video with its gestures (double-tap
 * seek, brightness and volume drags), the controls, the episodes and settings sheets, the
 * next-episode overlay and the error notice; the pieces it is built from live in this package.
 */
package com.lanmeren.app.ui.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.view.SurfaceView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.BrightnessMedium
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import com.lanmeren.app.data.history.WatchHistoryManager
import com.lanmeren.app.data.model.DetailResponse
import com.lanmeren.app.data.model.SeasonInfo
import com.lanmeren.app.data.repository.MovieRepository
import com.lanmeren.app.data.repository.findEditions
import com.lanmeren.app.data.repository.languageTagOf
import com.lanmeren.app.data.repository.loadDetail
import com.lanmeren.app.ui.screens.ExoPlayerRelease
import com.lanmeren.app.ui.theme.LanmerenBorder
import com.lanmeren.app.ui.theme.LanmerenCard
import com.lanmeren.app.ui.theme.LanmerenFontFamily
import com.lanmeren.app.ui.theme.LanmerenRed
import com.lanmeren.app.ui.theme.LanmerenRedBright
import com.lanmeren.app.ui.theme.LanmerenSurface
import com.lanmeren.app.ui.theme.LanmerenTextPrimary
import com.lanmeren.app.ui.theme.LanmerenTextSecondary
import com.lanmeren.app.ui.theme.LanmerenTheme
import com.lanmeren.app.util.AudioBoostHelper
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Hosts the player screen. It copies the launch extras straight into CinemaPlayerScreen and closes
 * itself when the screen asks to go back. Any missing string extra reaches the screen as an empty
 * string, and any missing number reaches it as 0.
 */
class PlayerActivity : ComponentActivity() {

    /**
     * The extras are read once, inside the setContent block. An empty local path means the screen
     * streams the title, and season 0 keeps it from being treated as a series.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            LanmerenTheme {
                // Passing finish() as onBack means the back arrow and the retry button's fallback
                // both close this activity.
                CinemaPlayerScreen(
                    subjectId = intent.getStringExtra(EXTRA_SUBJECT_ID).orEmpty(),
                    detailPath = intent.getStringExtra(EXTRA_DETAIL_PATH).orEmpty(),
                    title = intent.getStringExtra(EXTRA_TITLE).orEmpty(),
                    posterUrl = intent.getStringExtra(EXTRA_POSTER_URL).orEmpty(),
                    season = intent.getIntExtra(EXTRA_SEASON, 0),
                    episode = intent.getIntExtra(EXTRA_EPISODE, 0),
                    localPath = intent.getStringExtra(EXTRA_LOCAL_PATH).orEmpty(),
                    onBack = { finish() }
                )
            }
        }
    }

    /**
     * The keys below are written by the two intent builders and read back in onCreate, so a key
     * renamed on one side only will silently read as empty or 0.
     */
    companion object {
        const val EXTRA_SUBJECT_ID = "extra_subject_id"
        const val EXTRA_DETAIL_PATH = "extra_detail_path"
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_POSTER_URL = "extra_poster_url"
        const val EXTRA_SEASON = "extra_season"
        const val EXTRA_EPISODE = "extra_episode"
        const val EXTRA_LOCAL_PATH = "extra_local_path"

        /**
         * Builds an online intent. It puts no local path, so onCreate reads an empty path and the
         * screen streams instead of opening a file. createOfflineIntent reuses it and only adds
         * the path.
         */
        fun createIntent(
            context: Context,
            subjectId: String,
            detailPath: String,
            title: String,
            posterUrl: String,
            season: Int,
            episode: Int
        ): Intent = Intent(context, PlayerActivity::class.java)
            .putExtra(EXTRA_SUBJECT_ID, subjectId)
            .putExtra(EXTRA_DETAIL_PATH, detailPath)
            .putExtra(EXTRA_TITLE, title)
            .putExtra(EXTRA_POSTER_URL, posterUrl)
            .putExtra(EXTRA_SEASON, season)
            .putExtra(EXTRA_EPISODE, episode)

        /** Plays a downloaded file; the subject's fields, when given, let the player save progress. */
        fun createOfflineIntent(
            context: Context,
            localPath: String,
            title: String,
            posterUrl: String = "",
            season: Int = 0,
            episode: Int = 0,
            subjectId: String = "",
            detailPath: String = ""
        ): Intent = createIntent(context, subjectId, detailPath, title, posterUrl, season, episode)
            .putExtra(EXTRA_LOCAL_PATH, localPath)
    }
}

/** The speeds of the speed list. */
private val PLAYBACK_SPEEDS: List<Any> = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

/** "m:ss", or "h:mm:ss" from an hour on. */
private fun formatPlayerTime(ms: Long): String {
    // The value is clamped at 0 first, so a negative or unset position prints "0:00". For example,
    // 3,725,000 ms gives 3725 s, which is 1 h, 2 min and 5 s.
    val totalSeconds = ms.coerceAtLeast(0L) / 1000
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    // Continuing the example, 3725 s prints "1:02:05", while 65,000 ms has no hour and prints
    // "1:05". Locale.US keeps the digits ASCII whatever the device locale is.
    return if (hours > 0) String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
    else String.format(Locale.US, "%d:%02d", minutes, seconds)
}

/** The title's language editions, each labelled by its tag, "Original" without one. */
private suspend fun findDubbedEditions(repository: MovieRepository, title: String, subjectId: String): List<DubbedReleaseOption> =
    repository.findEditions(title).map { item ->
        DubbedReleaseOption(
            title = item.displayTitle,
            subjectId = item.actualId,
            detailPath = item.detailSlug,
            languageLabel = languageTagOf(item.displayTitle) ?: "Original",
            isCurrent = item.actualId == subjectId
        )
    }

/** One choosable row of the audio list, drawn like the quality rows. */
@Composable
private fun PlayerOptionRow(label: String, isSelected: Boolean, onClick: () -> Unit) {
    // The clip comes before background and clickable, so both the fill and the touch ripple keep
    // the 12dp rounded corners. A selected row gets the tinted fill and the bright border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (isSelected) LanmerenRed.copy(alpha = 0.18f) else LanmerenCard)
            .border(0.75.dp, if (isSelected) LanmerenRedBright else LanmerenBorder, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the label take all the free width, so the check mark stays pinned to the
        // end even when the label is long.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium.copy(
                color = if (isSelected) LanmerenTextPrimary else LanmerenTextSecondary,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
            )
        )
        // Only the selected row shows the check mark; other rows show nothing in its place.
        if (isSelected) {
            Icon(Icons.Default.Check, contentDescription = "Active", modifier = Modifier.size(20.dp), tint = LanmerenRedBright)
        }
    }
}

/**
 * A round translucent badge that fades in at one side of the player while [visible]: the
 * double-tap ripples and the brightness and volume displays.
 */
@Composable
private fun BoxScope.PlayerBadge(
    visible: Boolean,
    alignment: Alignment,
    padding: PaddingValues,
    icon: @Composable () -> Unit,
    label: String
) {
    // The BoxScope receiver is what allows align() here. The badge is placed against the parent
    // box edge given by the alignment and pushed inward by the padding.
    AnimatedVisibility(visible = visible, modifier = Modifier.align(alignment).padding(padding), enter = fadeIn(), exit = fadeOut()) {
        // The circle clip is applied before the dark background, so the background is drawn round
        // rather than square.
        Column(
            modifier = Modifier
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.55f))
                .padding(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            icon()
            Text(label, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * The icon has no content description because the badge text next to it carries the value.
 */
@Composable
private fun HudIcon(imageVector: ImageVector) {
    Icon(imageVector, contentDescription = null, tint = Color.White, modifier = Modifier.size(28.dp))
}

/**
 * The player screen. It owns the ExoPlayer, which it releases when it leaves; the title, season
 * and episode it starts with can change as episodes and editions are picked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CinemaPlayerScreen(
    subjectId: String,
    detailPath: String,
    title: String,
    posterUrl: String,
    season: Int,
    episode: Int,
    localPath: String,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // This is null when the context is not an Activity. The window then is null too, and the
    // brightness start value and keep-screen-on fall back or do nothing.
    val activity = context as? Activity
    val window = activity?.window
    val scope = rememberCoroutineScope()
    // remember keeps a single ExoPlayer across recompositions. Every player-keyed effect and
    // gesture below refers to this same instance.
    val player = remember { ExoPlayer.Builder(context).build() }
    val repository = remember { MovieRepository() }
    val historyManager = remember { WatchHistoryManager(context) }
    val audioBoostHelper = remember { AudioBoostHelper() }
    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // The maximum is clamped to at least 1 because volumeLevel divides by it.
    val maxVolume = remember { audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1) }
    // This one data source factory goes to the listener, to playCandidate and to the quality rows,
    // so every retry and quality switch loads through it.
    val httpDataSourceFactory = SwapPlay.httpDataSourceFactory
    // Only a non-blank path counts as offline; a path of blanks still streams.
    val isOffline = localPath.isNotBlank()

    // The current* holders start from the launch values but change when another episode or edition
    // is picked. The effects keyed on player still read the original parameters.
    val currentSubjectId = remember { mutableStateOf(subjectId) }
    val currentDetailPath = remember { mutableStateOf(detailPath) }
    val currentTitle = remember { mutableStateOf(title) }
    val currentSeason = remember { mutableIntStateOf(season) }
    val currentEpisode = remember { mutableIntStateOf(episode) }
    // The season shown in the episodes sheet is kept apart from currentSeason, so browsing tabs
    // never changes what plays. It is reset to currentSeason each time the sheet opens.
    val selectedSeasonTab = remember { mutableIntStateOf(season) }
    // The holder is seeded from the repository's cached detail, so seasons can be known before
    // loadDetail returns. It stays null if nothing is cached.
    val seriesDetail = remember { mutableStateOf<DetailResponse?>(repository.getCachedDetail(subjectId, detailPath)) }
    val dubbedOptions = remember { mutableStateOf<List<DubbedReleaseOption>>(emptyList()) }

    val isPlaying = remember { mutableStateOf(false) }
    // This starts as true so the spinner shows before the player reports any state.
    val isBuffering = remember { mutableStateOf(true) }
    val bufferingMessage = remember { mutableStateOf("") }
    // A non-null message shows the error card and hides the spinner.
    val playbackError = remember { mutableStateOf<String?>(null) }
    val currentPosition = remember { mutableLongStateOf(0L) }
    val duration = remember { mutableLongStateOf(0L) }
    val bufferedPosition = remember { mutableLongStateOf(0L) }
    // These are the stream candidates; candidateIndex picks the one in use. The retry button
    // replays index 0, and an empty list turns retry into going back.
    val candidates = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val qualityOptions = remember { mutableStateOf<List<Pair<String, Int>>>(emptyList()) }
    val adaptiveVideoQualities = remember { mutableStateOf<List<Pair<String, Int>>>(emptyList()) }
    val selectedAdaptiveHeight = remember { mutableIntStateOf(0) }
    val candidateIndex = remember { mutableIntStateOf(0) }
    val streamUrl = remember { mutableStateOf("") }
    val audioFallbackUsed = remember { mutableStateOf(false) }
    val availableAudioTracks = remember { mutableStateOf<List<PlayerAudioTrack>>(emptyList()) }
    val playbackSpeed = remember { mutableFloatStateOf(1f) }
    // The boost starts from the helper's own value, so the HUD and top-bar badge match what is
    // already applied.
    val audioBoostPercent = remember { mutableIntStateOf(audioBoostHelper.boostPercent) }

    // The controls start visible; the polling effect schedules the first hide after 3.5 s.
    val isControlsVisible = remember { mutableStateOf(true) }
    // The pending hide is kept so that a new schedule or the start of a seek-bar drag can cancel
    // it.
    val controlsHideJob = remember { mutableStateOf<Job?>(null) }
    val isSettingsSheetOpen = remember { mutableStateOf(false) }
    val settingsActiveTab = remember { mutableIntStateOf(0) }
    val isEpisodesSheetOpen = remember { mutableStateOf(false) }
    val showNextEpisodeOverlay = remember { mutableStateOf(false) }
    val isScreenLocked = remember { mutableStateOf(false) }
    // While this is true, the 500 ms poll leaves currentPosition alone, so a drag preview on the
    // seek bar is not overwritten.
    val isSeeking = remember { mutableStateOf(false) }
    val doubleTapSeekLeft = remember { mutableStateOf(false) }
    val doubleTapSeekRight = remember { mutableStateOf(false) }
    val seekRippleLeftJob = remember { mutableStateOf<Job?>(null) }
    val seekRippleRightJob = remember { mutableStateOf<Job?>(null) }
    val seekRippleLeftSeconds = remember { mutableIntStateOf(0) }
    val seekRippleRightSeconds = remember { mutableIntStateOf(0) }
    // A negative window brightness means no override is set (the system level is used), so the HUD
    // starts from 0.5 instead.
    val brightnessLevel = remember { mutableFloatStateOf(window?.attributes?.screenBrightness?.takeIf { it >= 0f } ?: 0.5f) }
    val isBrightnessHudVisible = remember { mutableStateOf(false) }
    val brightnessHideJob = remember { mutableStateOf<Job?>(null) }
    // This is a 0–1 fraction. For example, 7 of a maximum of 15 gives about 0.47, which the HUD
    // shows as "47%".
    val volumeLevel = remember { mutableFloatStateOf(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / maxVolume) }
    val isVolumeHudVisible = remember { mutableStateOf(false) }
    val volumeHideJob = remember { mutableStateOf<Job?>(null) }

    // A season number marks a series until the detail shows the title has no seasons (a movie).
    val isSeriesContent = !isOffline && currentSeason.intValue > 0 && seriesDetail.value?.seasons?.isEmpty() != true
    // This stays empty until detail arrives. With no seasons, lastEp below is null, read as 0, and
    // no next season exists, so nextEpisode is null.
    val allSeasons: List<SeasonInfo> = seriesDetail.value?.seasons.orEmpty()
    // The next episode: the following one of this season, else the first of the next season.
    val nextEpisode: Pair<Int, Int>? = allSeasons.firstOrNull { it.se == currentSeason.intValue }
        ?.let { maxOf(it.maxEp, it.episodes.size) }
        .let { lastEp ->
            when {
                // Offline files, movies and titles whose detail lists no seasons never get a next
                // episode.
                !isSeriesContent -> null
                // lastEp is the larger of maxEp and the listed count. For example, season 2 with
                // maxEp 8 and 10 episodes listed gives 10, so episode 9 leads to (2, 10). If the
                // current season is missing from the list, this branch never fires.
                currentEpisode.intValue < (lastEp ?: 0) -> currentSeason.intValue to currentEpisode.intValue + 1
                // Only season + 1 is looked for. For example, after episode 10 of 10 with season 3
                // listed the result is (3, 1). A gap in season numbers ends the chain.
                allSeasons.any { it.se == currentSeason.intValue + 1 } -> currentSeason.intValue + 1 to 1
                else -> null
            }
        }
    // hasNextEpisode is a key of the listener effect below, so changing it rebuilds the listener.
    val hasNextEpisode = nextEpisode != null
    // This is the one entry point the next button and the up-next overlay use. The target season
    // and episode are passed last, after every state holder the switch updates.
    val playEpisode: (Int, Int) -> Unit = { se, ep ->
        cinemaPlayerScreenPlayEpisode(
            player, historyManager, posterUrl, context, currentSeason, currentEpisode, isEpisodesSheetOpen,
            showNextEpisodeOverlay, currentSubjectId, currentDetailPath, currentTitle, selectedSeasonTab,
            currentPosition, duration, bufferedPosition, candidates, qualityOptions, candidateIndex,
            isBuffering, bufferingMessage, playbackError, se, ep
        )
    }
    // The target comes from the player's live position, not the polled state, so quick repeated
    // taps add up. For example, at 25 s, -10,000 ms asks for 15,000 ms.
    val seekBy: (Long) -> Unit = { offsetMs ->
        performSeek(
            player, duration, currentPosition, isBuffering, isSeeking, scope, controlsHideJob,
            isSettingsSheetOpen, isScreenLocked, isControlsVisible, player.currentPosition + offsetMs
        )
    }

    // Declared first, so it is disposed last: the effects below still read the player when they go.
    DisposableEffect(player) {
        // The session listener is added before any playback starts, so audio session changes reach
        // the boost helper.
        val sessionListener = AudioSessionListener(audioBoostHelper)
        player.addListener(sessionListener)
        // This call's result is the effect's dispose result. It receives the listener as well as
        // the player and runs when the effect leaves.
        ExoPlayerRelease(player, sessionListener)
    }
    // An episode still loading when the screen goes is cancelled with it.
    DisposableEffect(player) { onDispose { episodeSwapJob?.cancel() } }
    // Keyed on window. keepScreenOn is set on entry, and the returned KeepScreenOnDisposableEffect
    // is what runs on dispose. A null window sets nothing.
    DisposableEffect(window) {
        window?.decorView?.keepScreenOn = true
        KeepScreenOnDisposableEffect(window)
    }
    // The listener is rebuilt when the next episode changes, and it saves progress when it goes.
    DisposableEffect(player, isSeriesContent, hasNextEpisode) {
        // The listener takes isSeriesContent and hasNextEpisode as plain booleans fixed at
        // creation. That is why both are keys of this effect, so a stale value is never used.
        val listener = CinemaPlayerListener(
            isPlaying, player, isSeriesContent, hasNextEpisode, isBuffering, duration, bufferedPosition,
            showNextEpisodeOverlay, isControlsVisible, availableAudioTracks, candidates, adaptiveVideoQualities,
            audioFallbackUsed, candidateIndex, httpDataSourceFactory, playbackError, streamUrl
        )
        player.addListener(listener)
        // The boost is attached to the session id the player has at this moment, and attached
        // again each time this effect re-runs.
        audioBoostHelper.attachToSession(player.audioSessionId)
        // The returned dispose result receives the current* holders, which it reads for the save
        // at the point it goes.
        PlaybackDisposableEffect(
            audioBoostHelper, player, listener, historyManager, posterUrl, currentSubjectId, currentDetailPath,
            currentTitle, currentSeason, currentEpisode
        )
    }

    // Runs once per player and uses the launch parameters, not the current* holders.
    LaunchedEffect(player) {
        if (isOffline) {
            // Saved progress is used only for the same season and episode and only if it is not
            // finished. Otherwise playback starts at 0.
            val saved = historyManager.getProgress(subjectId, season, episode)
                ?.takeIf { it.season == season && it.episode == episode && !it.isFinished }
            // The start position is given with the media item, so no separate seek is needed after
            // prepare.
            player.setMediaItem(MediaItem.fromUri(Uri.fromFile(File(localPath))), saved?.positionMs ?: 0L)
            player.prepare()
            // With playWhenReady set, playback begins by itself as soon as enough is buffered.
            player.playWhenReady = true
            // Returning here keeps offline playback away from the streaming path below.
            return@LaunchedEffect
        }
        // The status and message callbacks feed the spinner and its text while the swap loads. A
        // null result means nothing could be started.
        val started = SwapPlay
            .setContext(context)
            .onStatusChange { isBuffering.value = it }
            .onMessage { bufferingMessage.value = it }
            .placeOn(player)
            .inSeason(season)
            .swap(subjectId, detailPath, episode, title, posterUrl)
        // The candidates, qualities and index from the swap are what the quality sheet and the
        // retry button read later.
        if (started != null) {
            candidates.value = started.candidates
            qualityOptions.value = started.availableQualities
            candidateIndex.intValue = started.candidateIndex
        } else {
            // The error card shows this text. With no candidates, its button goes back instead of
            // retrying.
            playbackError.value = "This title can't be played right now. Please try again later."
        }
    }
    // Keyed on currentSubjectId, so an edition switch reloads detail. isSeriesContent is read when
    // the effect launches, and a failed load keeps whatever detail is already held.
    LaunchedEffect(currentSubjectId.value) {
        if (isSeriesContent) {
            repository.loadDetail(currentDetailPath.value, currentSubjectId.value, false).getOrNull()?.let { seriesDetail.value = it }
        }
    }
    // Keyed on the launch subjectId and searched with the launch title, so this runs once. It is
    // skipped offline.
    LaunchedEffect(subjectId) {
        if (!isOffline) dubbedOptions.value = findDubbedEditions(repository, title, subjectId)
    }
    // This loop ends only when the player effect or the composition is cancelled. It refreshes the
    // position and the buffer every 500 ms.
    LaunchedEffect(player) {
        // The first auto-hide is scheduled here, 3.5 s after the screen starts.
        scheduleControlsHide(scope, controlsHideJob, isSettingsSheetOpen, isScreenLocked, isControlsVisible, 3500L)
        while (true) {
            // The position is clamped at 0 because the player can report a negative position
            // before it is ready.
            if (!isSeeking.value) currentPosition.longValue = player.currentPosition.coerceAtLeast(0L)
            bufferedPosition.longValue = player.bufferedPosition.coerceAtLeast(0L)
            delay(500L)
        }
    }
    // When buffering ends, the message is cleared, so a stale message does not show the next time
    // buffering starts.
    LaunchedEffect(isBuffering.value) {
        if (!isBuffering.value) bufferingMessage.value = ""
    }

    // Plays another language edition of the title from where this one is.
    val switchEdition: (DubbedReleaseOption) -> Unit = { option ->
        isSettingsSheetOpen.value = false
        if (!option.isCurrent) {
            // The position is captured before anything changes; the same value is used both for
            // the save and for the seek after the swap.
            val resumeAt = player.currentPosition
            // Progress is saved under the outgoing edition's ids, because the current* holders are
            // overwritten just below.
            historyManager.saveProgress(
                currentSubjectId.value, currentDetailPath.value, currentTitle.value, posterUrl,
                currentSeason.intValue, currentEpisode.intValue, resumeAt, player.duration.coerceAtLeast(0L)
            )
            // The current* holders now point at the new edition, so later saves and the detail
            // effect use it.
            currentSubjectId.value = option.subjectId
            currentDetailPath.value = option.detailPath
            currentTitle.value = option.title
            // Exactly one option is marked current, matched by subjectId.
            dubbedOptions.value = dubbedOptions.value.map { it.copy(isCurrent = it.subjectId == option.subjectId) }
            // The error is cleared so that the spinner, not an old error card, covers the swap.
            playbackError.value = null
            // The swap runs in the screen's scope, so it is cancelled if the screen leaves.
            scope.launch {
                val swapped = SwapPlay
                    .setContext(context)
                    .onStatusChange { isBuffering.value = it }
                    .onMessage { bufferingMessage.value = it }
                    .placeOn(player)
                    .inSeason(currentSeason.intValue)
                    .swap(option.subjectId, option.detailPath, currentEpisode.intValue, option.title, posterUrl)
                // On success, the new edition jumps to the old edition's position. For example,
                // leaving at 1,200,000 ms resumes the new edition at 1,200,000 ms.
                if (swapped != null) {
                    candidates.value = swapped.candidates
                    qualityOptions.value = swapped.availableQualities
                    candidateIndex.intValue = swapped.candidateIndex
                    player.seekTo(resumeAt)
                } else {
                    // On failure, the error text names the chosen language label.
                    playbackError.value = "The ${option.languageLabel} edition can't be played right now."
                }
            }
        }
    }

    // Children are drawn in order, with later ones on top: video, gesture halves, badges, spinner,
    // thin progress bar, controls, up-next card, error card, lock layer.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // The factory runs once, so the player is given a single surface for this view.
        AndroidView(
            factory = { viewContext -> SurfaceView(viewContext).also { player.setVideoSurfaceView(it) } },
            modifier = Modifier.fillMaxSize()
        )

        // Left half: double-tap back and brightness; right half: double-tap forward and volume.
        Row(modifier = Modifier.fillMaxSize()) {
            // The double-tap input is keyed on player. The brightness drag is keyed on the lock
            // value, so its detector restarts each time the lock changes.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .pointerInput(player) {
                        // Both ripple jobs and both flags are passed in along with this side's own
                        // second count.
                        detectDoubleTapSeekBack(
                            player = player,
                            coroutineScope = scope,
                            seekRippleLeftJob = seekRippleLeftJob,
                            seekRippleRightJob = seekRippleRightJob,
                            doubleTapSeekRight = doubleTapSeekRight,
                            doubleTapSeekLeft = doubleTapSeekLeft,
                            seekRippleLeftSeconds = seekRippleLeftSeconds,
                            duration = duration,
                            currentPosition = currentPosition,
                            isBuffering = isBuffering,
                            isSeeking = isSeeking,
                            controlsHideJob = controlsHideJob,
                            isSettingsSheetOpen = isSettingsSheetOpen,
                            isScreenLocked = isScreenLocked,
                            isControlsVisible = isControlsVisible
                        )
                    }
                    .pointerInput(isScreenLocked.value) {
                        // The activity is passed along with the brightness level; it may be null,
                        // as noted where it is read.
                        detectBrightnessDragGestures(isScreenLocked, isBrightnessHudVisible, brightnessHideJob, scope, activity, brightnessLevel)
                    }
            )
            // The right half mirrors the left: forward double-tap and a volume drag keyed the same
            // way.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .pointerInput(player) {
                        detectDoubleTapSeekForward(
                            player = player,
                            scope = scope,
                            seekRippleRightJob = seekRippleRightJob,
                            seekRippleLeftJob = seekRippleLeftJob,
                            doubleTapSeekLeft = doubleTapSeekLeft,
                            doubleTapSeekRight = doubleTapSeekRight,
                            seekRippleRightSeconds = seekRippleRightSeconds,
                            duration = duration,
                            currentPosition = currentPosition,
                            isBuffering = isBuffering,
                            isSeeking = isSeeking,
                            controlsHideJob = controlsHideJob,
                            isSettingsSheetOpen = isSettingsSheetOpen,
                            isScreenLocked = isScreenLocked,
                            isControlsVisible = isControlsVisible
                        )
                    }
                    .pointerInput(isScreenLocked.value) {
                        // The swipe gets the audio manager, the boost helper and the maximum
                        // volume. It updates both the level and the boost percent that the volume
                        // badge reads.
                        volumeSwipeGesture(
                            isScreenLocked, isVolumeHudVisible, volumeHideJob, scope, maxVolume, audioManager,
                            audioBoostHelper, volumeLevel, audioBoostPercent
                        )
                    }
            )
        }

        // The double-tap badges sit 72dp in from their edge, and the HUD badges 24dp in, so a seek
        // badge and a HUD badge on the same side do not overlap.
        PlayerBadge(doubleTapSeekLeft.value, Alignment.CenterStart, PaddingValues(start = 72.dp), ComposableSingletonsPlayerActivity.rewindIcon, "${seekRippleLeftSeconds.intValue}s")
        PlayerBadge(doubleTapSeekRight.value, Alignment.CenterEnd, PaddingValues(end = 72.dp), ComposableSingletonsPlayerActivity.forwardIcon, "${seekRippleRightSeconds.intValue}s")
        PlayerBadge(isBrightnessHudVisible.value, Alignment.CenterStart, PaddingValues(start = 24.dp), { HudIcon(Icons.Filled.BrightnessMedium) }, "${(brightnessLevel.floatValue * 100).roundToInt()}%")
        // Above 100 percent the label shows the boost instead of the volume. For example, a boost
        // of 150 reads "BOOST 150%".
        PlayerBadge(
            isVolumeHudVisible.value, Alignment.CenterEnd, PaddingValues(end = 24.dp), { HudIcon(Icons.AutoMirrored.Filled.VolumeUp) },
            if (audioBoostPercent.intValue > 100) "BOOST ${audioBoostPercent.intValue}%"
            else "${(volumeLevel.floatValue * 100).roundToInt()}%"
        )

        // The spinner is hidden while an error card is up, even if the buffering flag is still
        // true.
        if (isBuffering.value && playbackError.value == null) {
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                ComposableSingletonsPlayerActivity.bufferingSpinner()
                // The spinner's message line is left out when the message is blank.
                if (bufferingMessage.value.isNotBlank()) {
                    Text(bufferingMessage.value, color = Color.White, fontSize = 13.sp, modifier = Modifier.padding(top = 12.dp))
                }
            }
        }

        // The thin progress bar appears only while the full controls are hidden and a duration is
        // known.
        AnimatedVisibility(
            visible = !isControlsVisible.value && duration.longValue > 0L,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            ProgressBarLayer(currentPosition, duration, bufferedPosition)
        }

        // The whole overlay stays hidden while the screen is locked, whatever the visible flag
        // says.
        AnimatedVisibility(
            visible = isControlsVisible.value && !isScreenLocked.value,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // The gradient darkens the top and bottom bands so the white text and icons stay
            // readable over bright video.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Brush.verticalGradient(listOf(Color(0xAA000000), Color.Transparent, Color(0xCC000000))))
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.TopCenter)
                        .padding(horizontal = 8.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = onBack, content = ComposableSingletonsPlayerActivity.backIcon)
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = currentTitle.value,
                            color = Color.White,
                            fontFamily = LanmerenFontFamily,
                            fontWeight = FontWeight.Bold,
                            fontSize = 16.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // Example subtitles: offline S1 E3 gives "Offline • S1 • E3", and an
                        // online movie gives an empty string, so the subtitle text is skipped.
                        val subtitle = listOfNotNull(
                            "Offline".takeIf { isOffline },
                            "S${currentSeason.intValue} • E${currentEpisode.intValue}".takeIf { currentSeason.intValue > 0 && currentEpisode.intValue > 0 }
                        ).joinToString(" • ")
                        if (subtitle.isNotEmpty()) Text(subtitle, color = LanmerenTextSecondary, fontSize = 12.sp)
                    }
                    // This badge is shown only while a boost above 100 percent is active.
                    if (audioBoostPercent.intValue > 100) {
                        Text(
                            text = "BOOST ${audioBoostPercent.intValue}%",
                            color = Color(0xFFFFD700),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 8.dp)
                        )
                    }
                    // Opening the episodes sheet resets its tab to the playing season.
                    if (isSeriesContent) {
                        TextButton(
                            onClick = {
                                selectedSeasonTab.intValue = currentSeason.intValue
                                isEpisodesSheetOpen.value = true
                            },
                            content = ComposableSingletonsPlayerActivity.episodesButtonLabel
                        )
                    }
                    // Locking only sets the flag: the overlay above hides, and the lock layer at
                    // the bottom of the box takes the touches.
                    IconButton(onClick = { isScreenLocked.value = true }) {
                        Icon(Icons.Filled.Lock, contentDescription = "Lock", tint = Color.White)
                    }
                    // The settings sheet always opens on the quality tab.
                    IconButton(
                        onClick = {
                            settingsActiveTab.intValue = 0
                            isSettingsSheetOpen.value = true
                        },
                        content = ComposableSingletonsPlayerActivity.settingsIcon
                    )
                }

                Row(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalArrangement = Arrangement.spacedBy(36.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Both side buttons go through seekBy, so they share the double-tap seek path.
                    IconButton(onClick = { seekBy(-10_000L) }, content = ComposableSingletonsPlayerActivity.rewindIcon)
                    // The icon follows the isPlaying state, but the tap checks the player itself.
                    // After the end, play first seeks to 0, so it starts over.
                    IconButton(
                        onClick = {
                            if (player.isPlaying) {
                                player.pause()
                            } else {
                                if (player.playbackState == Player.STATE_ENDED) player.seekTo(0L)
                                player.play()
                            }
                        },
                        modifier = Modifier.size(64.dp)
                    ) {
                        Icon(
                            imageVector = if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = if (isPlaying.value) "Pause" else "Play",
                            tint = Color.White,
                            modifier = Modifier.size(48.dp)
                        )
                    }
                    IconButton(onClick = { seekBy(10_000L) }, content = ComposableSingletonsPlayerActivity.forwardIcon)
                    // The next button is shown for every series but is disabled on the last
                    // episode, when nextEpisode is null.
                    if (isSeriesContent) {
                        IconButton(onClick = { nextEpisode?.let { playEpisode(it.first, it.second) } }, enabled = hasNextEpisode) {
                            NextEpisodeIcon(hasNextEpisode)
                        }
                    }
                }

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .padding(horizontal = 20.dp, vertical = 12.dp)
                ) {
                    // Tap or drag along the bar to seek; the drag only seeks when it ends.
                    BoxWithConstraints(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(24.dp)
                            .semantics { contentDescription = "Seek bar" }
                            .pointerInput(player) {
                                // A tap seeks to its share of the width. For example, x = 300 on a
                                // 1000 px bar with a 2,000,000 ms duration gives 600,000 ms.
                                detectTapGestures { offset ->
                                    performSeek(
                                        player, duration, currentPosition, isBuffering, isSeeking, scope, controlsHideJob,
                                        isSettingsSheetOpen, isScreenLocked, isControlsVisible,
                                        (offset.x / size.width * duration.longValue).toLong()
                                    )
                                }
                            }
                            .pointerInput(player) {
                                // Dragging only moves the preview and pauses the hide timer. The
                                // release seeks to the previewed position, and a cancel just
                                // clears the flag so the poll restores the real position.
                                detectHorizontalDragGestures(
                                    onDragStart = {
                                        isSeeking.value = true
                                        controlsHideJob.value?.cancel()
                                    },
                                    onDragEnd = {
                                        performSeek(
                                            player, duration, currentPosition, isBuffering, isSeeking, scope, controlsHideJob,
                                            isSettingsSheetOpen, isScreenLocked, isControlsVisible, currentPosition.longValue
                                        )
                                    },
                                    onDragCancel = { isSeeking.value = false },
                                    onHorizontalDrag = { change, _ ->
                                        change.consume()
                                        val fraction = (change.position.x / size.width).coerceIn(0f, 1f)
                                        currentPosition.longValue = (fraction * duration.longValue).toLong()
                                    }
                                )
                            },
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // The fill is drawn first, so the thumb box below sits on top of it.
                        SeekTrackFill(currentPosition, duration, bufferedPosition)
                        // An unknown duration (0) gives fraction 0, which avoids dividing by zero.
                        val fraction = if (duration.longValue > 0L) (currentPosition.longValue.toFloat() / duration.longValue).coerceIn(0f, 1f) else 0f
                        // The offset uses the width minus 20dp, so at fraction 1 a thumb up to
                        // 20dp wide still ends inside the bar.
                        Box(modifier = Modifier.offset(x = (maxWidth - 20.dp) * fraction)) {
                            SeekThumb(isSeeking)
                        }
                    }
                    // While dragging, the left time shows the preview, because currentPosition
                    // holds it.
                    Text(
                        text = "${formatPlayerTime(currentPosition.longValue)} / ${formatPlayerTime(duration.longValue)}",
                        color = Color.White,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
            }
        }

        // Copying to a local val lets the null check below hold for the lambdas inside.
        val next = nextEpisode
        // The up-next card needs both the listener's flag and a real next episode.
        if (showNextEpisodeOverlay.value && next != null) {
            Column(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(24.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(LanmerenSurface.copy(alpha = 0.94f))
                    .padding(16.dp)
            ) {
                Text("UP NEXT", color = LanmerenRedBright, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                Text("Season ${next.first} • Episode ${next.second}", color = Color.White, fontWeight = FontWeight.Bold)
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp)) {
                    // Play now goes through the same playEpisode as the next button.
                    Button(
                        onClick = { playEpisode(next.first, next.second) },
                        colors = ButtonDefaults.buttonColors(containerColor = LanmerenRed),
                        content = ComposableSingletonsPlayerActivity.playNowButtonLabel
                    )
                    // Cancel only hides the card; playback is left as it is.
                    TextButton(onClick = { showNextEpisodeOverlay.value = false }, content = ComposableSingletonsPlayerActivity.cancelButtonLabel)
                }
            }
        }

        // The card stays up until something sets the error back to null.
        playbackError.value?.let { message ->
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(32.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(LanmerenSurface.copy(alpha = 0.94f))
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(Icons.Filled.ErrorOutline, contentDescription = null, tint = LanmerenRedBright, modifier = Modifier.size(40.dp))
                Text(message, color = Color.White, textAlign = TextAlign.Center, modifier = Modifier.padding(vertical = 12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Retry replays candidate 0 from the current position. With no candidates, the
                    // same button goes back instead, and its label comes from the same list.
                    Button(
                        onClick = {
                            if (candidates.value.isNotEmpty()) {
                                playCandidate(
                                    player, httpDataSourceFactory, playbackError, isBuffering, candidates, candidateIndex,
                                    streamUrl, 0, currentPosition.longValue, true
                                )
                            } else {
                                onBack()
                            }
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = LanmerenRed),
                        content = retryButtonLabel(candidates)
                    )
                    if (candidates.value.isNotEmpty()) {
                        // resetPlaybackButton returns a composable, which is called right away.
                        // The button is offered only when there are candidates to choose from.
                        resetPlaybackButton(playbackError, settingsActiveTab, isSettingsSheetOpen, ComposableSingletonsPlayerActivity.changeQualityButtonLabel)()
                    }
                }
            }
        }

        // The lock layer covers the whole screen, and its vertical drag is consumed, so the
        // brightness and volume swipes underneath do not fire.
        if (isScreenLocked.value) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        // A tap toggles the visible flag. While locked this shows only the unlock
                        // button, and a hide is scheduled each time it appears.
                        detectTapGestures {
                            isControlsVisible.value = !isControlsVisible.value
                            if (isControlsVisible.value) {
                                scheduleControlsHide(scope, controlsHideJob, isSettingsSheetOpen, isScreenLocked, isControlsVisible, 3500L)
                            }
                        }
                    }
                    .pointerInput(Unit) { consumeVerticalDrag() }
            ) {
                if (isControlsVisible.value) {
                    // Unlocking shows the full overlay again, since the visible flag is still set,
                    // and schedules its hide.
                    IconButton(
                        onClick = {
                            isScreenLocked.value = false
                            scheduleControlsHide(scope, controlsHideJob, isSettingsSheetOpen, isScreenLocked, isControlsVisible, 3500L)
                        },
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .padding(start = 24.dp)
                    ) {
                        Icon(Icons.Filled.LockOpen, contentDescription = "Unlock", tint = Color.White)
                    }
                }
            }
        }
    }

    // The sheets sit outside the Box, so they lay out on their own rather than inside the video
    // area.
    if (isEpisodesSheetOpen.value) {
        ModalBottomSheet(
            onDismissRequest = { isEpisodesSheetOpen.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = LanmerenSurface
        ) {
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text("Episodes", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp, fontFamily = LanmerenFontFamily)
                // Season chips appear only with more than one season. A spacer keeps the same gap
                // otherwise.
                if (allSeasons.size > 1) {
                    LazyRow(
                        modifier = Modifier.padding(vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Keys are the season numbers, so two seasons with the same number would
                        // clash as keys.
                        items(
                            count = allSeasons.size,
                            key = SeasonItemsKey({ (it as SeasonInfo).se }, allSeasons),
                            contentType = SeasonItemsContentType(SeasonItemsNullContentType, allSeasons),
                            itemContent = seasonItemContent(allSeasons, selectedSeasonTab)
                        )
                    }
                } else {
                    Spacer(Modifier.height(12.dp))
                }
                // The grid receives the same state holders as playEpisode, so picking an episode
                // there switches playback the same way.
                EpisodesGridContent(
                    selectedSeasonTab, seriesDetail, currentEpisode, allSeasons, player, historyManager, posterUrl,
                    context, currentSeason, isEpisodesSheetOpen, showNextEpisodeOverlay, currentSubjectId,
                    currentDetailPath, currentTitle, currentPosition, duration, bufferedPosition, candidates,
                    qualityOptions, candidateIndex, isBuffering, bufferingMessage, playbackError
                )
                Spacer(Modifier.height(16.dp))
            }
        }
    }

    if (isSettingsSheetOpen.value) {
        ModalBottomSheet(
            onDismissRequest = { isSettingsSheetOpen.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = LanmerenSurface
        ) {
            // The tab index picks one of three lists: 0 quality, 1 speed, anything else audio.
            TabRow(
                selectedTabIndex = settingsActiveTab.intValue,
                containerColor = LanmerenSurface,
                contentColor = Color.White
            ) {
                Tab(selected = settingsActiveTab.intValue == 0, onClick = { settingsActiveTab.intValue = 0 }, text = ComposableSingletonsPlayerActivity.qualityTabTitle)
                Tab(selected = settingsActiveTab.intValue == 1, onClick = { settingsActiveTab.intValue = 1 }, text = ComposableSingletonsPlayerActivity.speedTabTitle)
                Tab(selected = settingsActiveTab.intValue == 2, onClick = { settingsActiveTab.intValue = 2 }, text = ComposableSingletonsPlayerActivity.audioTabTitle)
            }
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                when (settingsActiveTab.intValue) {
                    0 -> {
                        // Each row is built by CinemaQualityItem with the row's index. The
                        // adaptive heights follow the fixed qualities.
                        items(qualityOptions.value.size) { index ->
                            CinemaQualityItem(
                                player, httpDataSourceFactory, qualityOptions, candidateIndex, candidates, currentPosition,
                                bufferingMessage, isBuffering, playbackError, streamUrl, isSettingsSheetOpen
                            )(this, index)
                        }
                        adaptiveQualityItems(player, adaptiveVideoQualities, selectedAdaptiveHeight, bufferingMessage, isBuffering, isSettingsSheetOpen)
                    }
                    1 -> {
                        item(content = ComposableSingletonsPlayerActivity.speedListHeader)
                        // The six speeds come from PLAYBACK_SPEEDS, with the choice kept in
                        // playbackSpeed.
                        items(PLAYBACK_SPEEDS.size) { index ->
                            CinemaSpeedItem(PLAYBACK_SPEEDS, player, playbackSpeed, isSettingsSheetOpen)(this, index)
                        }
                    }
                    else -> {
                        item(content = ComposableSingletonsPlayerActivity.streamAudioTracksHeader)
                        items(availableAudioTracks.value.size) { index ->
                            val track = availableAudioTracks.value[index]
                            // Picking a track turns audio back on and overrides the audio choice
                            // with this track of its group, then closes the sheet.
                            PlayerOptionRow(track.displayName, track.isSelected) {
                                // The group is looked up by index in the current tracks. If that
                                // index is missing, nothing changes, but the sheet still closes.
                                player.currentTracks.groups.getOrNull(track.groupIndex)?.let { group ->
                                    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                                        .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                                        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, track.trackIndex))
                                        .build()
                                }
                                isSettingsSheetOpen.value = false
                            }
                        }
                        // The editions section appears only when some edition other than the
                        // current one exists. Once shown, it lists every option, the current one
                        // included.
                        if (dubbedOptions.value.any { !it.isCurrent }) {
                            item(content = ComposableSingletonsPlayerActivity.dubbedEditionsHeader)
                            items(dubbedOptions.value.size) { index ->
                                val option = dubbedOptions.value[index]
                                PlayerOptionRow("${option.languageLabel} • ${option.title}", option.isCurrent) { switchEdition(option) }
                            }
                        }
                        // The boost control is the last item of the audio tab.
                        item { AudioBoostItemContent(audioBoostPercent, audioBoostHelper)(this) }
                    }
                }
            }
        }
    }
}
