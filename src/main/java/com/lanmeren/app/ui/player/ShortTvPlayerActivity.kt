/*
 * The short-TV player: a drama's episodes as a vertical pager of reels. It is started online on
 * one episode of a drama, or offline for a downloaded episode. One ExoPlayer serves every page:
 * the page in view gets its episode's stream (ShortTvEpisodeStream), the end of an episode turns
 * the page (ShortTvPlayerListener), a tap pauses or resumes and a double tap likes. Sheets list the
 * episodes and the video qualities.
 */
package com.lanmeren.app.ui.player

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.TextureView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import com.lanmeren.app.data.model.DetailResponse
import com.lanmeren.app.data.model.EpisodeInfo
import com.lanmeren.app.data.repository.MovieRepository
import com.lanmeren.app.data.repository.loadDetail
import com.lanmeren.app.ui.theme.LanmerenFontFamily
import com.lanmeren.app.ui.theme.LanmerenRed
import com.lanmeren.app.ui.theme.LanmerenRedBright
import com.lanmeren.app.ui.theme.LanmerenSurface
import com.lanmeren.app.ui.theme.LanmerenTextSecondary
import com.lanmeren.app.ui.theme.LanmerenTheme
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no playback state of its own: onCreate builds the shared player and a repository and
 * passes them, with the intent's extras, to ShortTvReelsScreen, and onDestroy releases the player.
 */
class ShortTvPlayerActivity : ComponentActivity() {

    /** The one player every reel shares; released with the activity. */
    internal lateinit var exoPlayer: ExoPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The player is built before setContent, so the lateinit field is set before any
        // composable or effect reads it.
        exoPlayer = ExoPlayer.Builder(this).build()
        val repository = MovieRepository()
        setContent {
            LanmerenTheme {
                // Missing string extras become empty strings, and missing season or episode extras
                // become 1. Only the local path stays null, and a null path selects online mode.
                // For example, an intent from createIntent with episode 3 opens on page 2.
                ShortTvReelsScreen(
                    exoPlayer = exoPlayer,
                    repository = repository,
                    subjectId = intent.getStringExtra(PlayerActivity.EXTRA_SUBJECT_ID).orEmpty(),
                    detailPath = intent.getStringExtra(PlayerActivity.EXTRA_DETAIL_PATH).orEmpty(),
                    title = intent.getStringExtra(PlayerActivity.EXTRA_TITLE).orEmpty(),
                    posterUrl = intent.getStringExtra(PlayerActivity.EXTRA_POSTER_URL).orEmpty(),
                    season = intent.getIntExtra(PlayerActivity.EXTRA_SEASON, 1),
                    episode = intent.getIntExtra(PlayerActivity.EXTRA_EPISODE, 1),
                    localPath = intent.getStringExtra(PlayerActivity.EXTRA_LOCAL_PATH),
                    onClose = { finish() }
                )
            }
        }
    }

    // The composition, whose effects detach from the player, goes first, with super.onDestroy.
    override fun onDestroy() {
        super.onDestroy()
        exoPlayer.release()
    }

    /** Its intents carry PlayerActivity's extras, addressed to this activity. */
    companion object {
        /**
         * Builds PlayerActivity's intent and then retargets it with setClass, so the extras keep
         * the keys that onCreate reads through PlayerActivity's EXTRA_ constants.
         */
        fun createIntent(
            context: Context,
            subjectId: String,
            detailPath: String,
            title: String,
            posterUrl: String,
            season: Int,
            episode: Int
        ): Intent = PlayerActivity.createIntent(context, subjectId, detailPath, title, posterUrl, season, episode)
            .setClass(context, ShortTvPlayerActivity::class.java)

        /** Plays a downloaded episode. */
        fun createOfflineIntent(
            context: Context,
            localPath: String,
            title: String,
            posterUrl: String = "",
            season: Int = 0,
            episode: Int = 0,
            subjectId: String = "",
            detailPath: String = ""
        ): Intent = PlayerActivity.createOfflineIntent(context, localPath, title, posterUrl, season, episode, subjectId, detailPath)
            .setClass(context, ShortTvPlayerActivity::class.java)
    }
}

/**
 * The effect behind ShortTvListenerEffect: registers a ShortTvPlayerListener for the
 * current pager and episode count, and removes it when the effect leaves.
 */
internal fun shortTvReelsDisposableEffect(
    player: ExoPlayer,
    pagerState: PagerState,
    totalEpisodes: Int,
    scope: CoroutineScope,
    isBuffering: MutableState<Boolean>,
    totalDurationMs: MutableLongState,
    playbackError: MutableState<String?>,
    adaptiveVideoQualities: MutableState<List<Pair<String, Int>>>,
    isPlaying: MutableState<Boolean>,
    @Suppress("UNUSED_PARAMETER") effectScope: DisposableEffectScope
): DisposableEffectResult {
    // The listener writes into the same state holders the screen reads, so buffering, duration,
    // errors, qualities and the playing flag reach the UI through it. Each run of the effect
    // creates a new listener for the current episode count.
    val listener = ShortTvPlayerListener(player, pagerState, totalEpisodes, scope, isBuffering, totalDurationMs, playbackError, adaptiveVideoQualities, isPlaying)
    player.addListener(listener)
    // The returned object keeps both the player and this exact listener, so that instance can be
    // detached when the effect is disposed.
    return ShortTvReelsDisposable(player, listener)
}

/** The episodes of [season] in the drama's detail; empty until the detail is known. */
private fun seasonEpisodes(detail: DetailResponse?, season: Int): List<EpisodeInfo> =
    detail?.seasons?.firstOrNull { it.se == season }?.episodes.orEmpty()

/**
 * The reels. Page p plays episode p + 1 of [season]; the pager has as many pages as the season has
 * episodes (at least up to the starting one). Offline there is one page, the downloaded file.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ShortTvReelsScreen(
    exoPlayer: ExoPlayer,
    repository: MovieRepository,
    subjectId: String,
    detailPath: String,
    title: String,
    posterUrl: String,
    season: Int,
    episode: Int,
    localPath: String?,
    onClose: () -> Unit
) {
    // Tied to the composition, so coroutines launched on it, such as those started from the
    // episode grid, are cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    // Offline intents default episode to 0. Coercing 0 to 1 keeps the labels at "EP 1" and the
    // online page index at 0 or above.
    val startEpisode = episode.coerceAtLeast(1)
    // Only online mode reads the cached detail; offline it stays null, so the episode list is
    // empty. Online, a cache miss leaves it null until the load effect fills it in, and that
    // assignment recomposes the screen with the real season.
    var detail by remember { mutableStateOf(if (localPath == null) repository.getCachedDetail(subjectId, detailPath) else null) }
    val episodes = seasonEpisodes(detail, season)
    // For a season of 10 episodes starting at 3, this gives 10 pages. While the detail is unknown,
    // the list is empty and it gives 3, so the starting page index 2 still exists. The count grows
    // once the detail arrives.
    val totalEpisodes = if (localPath != null) 1 else maxOf(episodes.size, startEpisode)
    // initialPage is used only when the state is first created. The page-count lambda reads
    // totalEpisodes, so later recompositions change the page count, not the page in view.
    val pagerState = rememberPagerState(initialPage = if (localPath != null) 0 else startEpisode - 1) { totalEpisodes }

    // Starts true so the spinner shows before the first stream has been set.
    val isBuffering = remember { mutableStateOf(true) }
    val totalDurationMs = remember { mutableLongStateOf(0L) }
    val playbackError = remember { mutableStateOf<String?>(null) }
    // Height 0 marks the Auto entry. The quality sheet treats 0 as "no cap", and the header's
    // label lookup matches on it.
    val adaptiveVideoQualities = remember { mutableStateOf(listOf("Auto" to 0)) }
    val isPlaying = remember { mutableStateOf(false) }
    // Starts at 0, the Auto entry. The quality sheet sets it, and it selects which label the
    // header shows.
    val selectedAdaptiveHeight = remember { mutableIntStateOf(0) }
    // Keyed by episode number, not page index, and held only in memory, so likes last as long as
    // this composition.
    val likedEpisodes = remember { mutableStateMapOf<Int, Boolean>() }
    val heartAnimTrigger = remember { mutableStateOf(false) }
    // null means no play/pause flash is shown. true or false picks the icon after a tap.
    val playPauseAnimTrigger = remember { mutableStateOf<Boolean?>(null) }
    val showControls = remember { mutableStateOf(true) }
    val showEpisodesSheet = remember { mutableStateOf(false) }
    val showQualitySheet = remember { mutableStateOf(false) }
    // Read only as a key of the load effect. Bumping it reruns the load for the page already in
    // view.
    val retryCount = remember { mutableIntStateOf(0) }
    // Episode number to stream URL, shared by the pages and filled ahead for the next episode.
    val streamCache = remember { ConcurrentHashMap<Int, String>() }

    // Keyed on the player and totalEpisodes. When the detail arrives and the count changes, the
    // old listener is disposed and a new one is registered with the new count. pagerState and the
    // state holders are remembered, so they need no key. A new effect object is built on each
    // recomposition, but it runs only when a key changes.
    DisposableEffect(
        exoPlayer,
        totalEpisodes,
        effect = ShortTvListenerEffect(exoPlayer, pagerState, totalEpisodes, scope, isBuffering, totalDurationMs, playbackError, adaptiveVideoQualities, isPlaying)
    )

    // The page in view plays its episode; Retry runs this again for the same page.
    LaunchedEffect(pagerState.currentPage, retryCount.intValue) {
        // Resets both flags before loading, so a previous page's error or finished state does not
        // linger. A page change while loading cancels this coroutine and starts a new one.
        isBuffering.value = true
        playbackError.value = null
        // Offline there is one page, so the page index is ignored and the file is played directly.
        if (localPath != null) {
            loadEpisodeStream(localPath, exoPlayer, playbackError, isBuffering)
        } else {
            // Fetches the detail only while it is missing. getOrNull drops a failure and leaves it
            // null, so the next page change or Retry tries again.
            if (detail == null) detail = repository.loadDetail(detailPath, subjectId, false).getOrNull()
            // Recomputed here, not taken from totalEpisodes, because this coroutine captured
            // totalEpisodes before detail was just assigned. The captured count could still be the
            // smaller pre-detail value.
            val total = maxOf(seasonEpisodes(detail, season).size, startEpisode)
            // Page index to episode number: page 4 loads episode 5, and the stream cache is keyed
            // the same way.
            loadEpisodeStream(streamCache, pagerState.currentPage + 1, repository, subjectId, detailPath, season, total, exoPlayer, playbackError, isBuffering)
        }
    }

    // Children stack in order: pager, heart, play/pause flash, error or spinner, then controls.
    // Later ones draw on top.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        VerticalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            val episodeNumber = if (localPath != null) startEpisode else page + 1
            // Offline the single page uses startEpisode, so the like key matches the one the
            // controls use.
            Box(modifier = Modifier.fillMaxSize()) {
                // The poster sits under every page and shows wherever no video surface is drawn,
                // including pages next to the one in view.
                AsyncImage(
                    model = posterUrl,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
                // Only the current page hosts a TextureView, so the one player renders to one
                // surface. When the page changes, the old view leaves and onRelease calls
                // clearVideoTextureView with that view. ExoPlayer clears only if it is the
                // attached view, so a new page's surface set first is kept.
                if (page == pagerState.currentPage) {
                    AndroidView(
                        factory = { context -> TextureView(context).also { exoPlayer.setVideoTextureView(it) } },
                        onRelease = { exoPlayer.clearVideoTextureView(it) },
                        modifier = Modifier.fillMaxSize()
                    )
                }
                // A transparent layer above the poster and video that catches taps. Keying
                // pointerInput on episodeNumber restarts the gesture handler so likes go to the
                // right episode.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(episodeNumber) {
                            detectPlayerTaps(likedEpisodes, episodeNumber, heartAnimTrigger, exoPlayer, playPauseAnimTrigger, showControls)
                        }
                )
            }
        }

        AnimatedVisibility(
            visible = heartAnimTrigger.value,
            modifier = Modifier.align(Alignment.Center),
            enter = scaleIn() + fadeIn(),
            exit = fadeOut(),
            content = HeartAnimContent(heartAnimTrigger)
        )

        // A tap flashes the new state: the play icon after resuming, the pause icon after pausing.
        playPauseAnimTrigger.value?.let { resumed ->
            LaunchedEffect(resumed) { playPauseAnimReset(playPauseAnimTrigger) }
            // Shown only while the trigger is non-null. The effect above is keyed on the value, so
            // each change restarts the reset.
            Icon(
                imageVector = if (resumed) Icons.Filled.PlayArrow else Icons.Filled.Pause,
                contentDescription = if (resumed) "Playing" else "Paused",
                tint = Color.White.copy(alpha = 0.85f),
                modifier = Modifier.align(Alignment.Center).size(72.dp)
            )
        }

        val error = playbackError.value
        // An error replaces the spinner even if buffering is still true, so the Retry button is
        // never hidden behind it.
        if (error != null) {
            Column(
                modifier = Modifier.align(Alignment.Center).padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(error, color = Color.White, fontFamily = LanmerenFontFamily, fontSize = 15.sp)
                Spacer(modifier = Modifier.height(16.dp))
                // Incrementing retryCount restarts the load effect, even though currentPage has
                // not changed.
                Button(
                    onClick = { retryCount.intValue++ },
                    colors = ButtonDefaults.buttonColors(containerColor = LanmerenRed),
                    content = retryEpisodeLabel
                )
            }
        } else if (isBuffering.value) {
            CircularProgressIndicator(color = LanmerenRed, modifier = Modifier.align(Alignment.Center))
        }

        // Hiding the controls removes the header, the like marker and the bottom bar. The pager
        // and the overlays above it stay.
        if (showControls.value) {
            // Same page-to-episode mapping as each page uses, so the like colour and the header
            // agree with the tap handler.
            val episodeNumber = if (localPath != null) startEpisode else pagerState.currentPage + 1
            Row(
                modifier = Modifier.align(Alignment.TopStart).fillMaxWidth().statusBarsPadding().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onClose, content = playerCloseIcon)
                Spacer(modifier = Modifier.weight(1f))
                TextButton(onClick = { showQualitySheet.value = true }) {
                    // Shows the label whose height matches the selection, and falls back to "Auto"
                    // when no entry in the current list matches.
                    Text(
                        adaptiveVideoQualities.value.firstOrNull { it.second == selectedAdaptiveHeight.intValue }?.first ?: "Auto",
                        color = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // Display only, with no click handler. The like state it shows comes from the double
            // tap on the page.
            Icon(
                imageVector = Icons.Filled.Favorite,
                contentDescription = if (likedEpisodes[episodeNumber] == true) "Liked" else "Like",
                tint = if (likedEpisodes[episodeNumber] == true) Color(0xFFFF2D55) else Color.White,
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 16.dp).size(36.dp)
            )
            Column(modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(16.dp)) {
                Text(title, color = Color.White, fontFamily = LanmerenFontFamily, fontWeight = FontWeight.Bold, fontSize = 17.sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Offline shows no total, because there is only the one downloaded page.
                    Text(if (localPath != null) "EP $episodeNumber" else "EP $episodeNumber / $totalEpisodes", color = LanmerenTextSecondary, fontSize = 13.sp)
                    Spacer(modifier = Modifier.weight(1f))
                    if (localPath == null) {
                        TextButton(onClick = { showEpisodesSheet.value = true }) {
                            Icon(Icons.Filled.VideoLibrary, contentDescription = null, tint = Color.White)
                            Spacer(modifier = Modifier.size(6.dp))
                            Text("Episodes", color = Color.White, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }

    // Placed outside the Box, at screen level. The sheet appears over the player while the flag is
    // true, and dismissing it clears the flag.
    if (showEpisodesSheet.value) {
        ModalBottomSheet(
            onDismissRequest = { showEpisodesSheet.value = false },
            containerColor = LanmerenSurface,
            dragHandle = episodesSheetDragHandle
        ) {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(title, color = Color.White, fontFamily = LanmerenFontFamily, fontWeight = FontWeight.Bold)
                    // Counts the episodes known from the detail, which can be fewer than the
                    // pager's page count while the starting episode lies past them.
                    Text("${episodes.size} episodes", color = LanmerenTextSecondary, fontSize = 12.sp)
                }
                IconButton(onClick = { showEpisodesSheet.value = false }, content = episodesSheetCloseIcon)
            }
            // Five fixed columns, one cell per known episode.
            LazyVerticalGrid(
                columns = GridCells.Fixed(5),
                contentPadding = PaddingValues(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Gets the same pager state, scope and sheet flag the screen uses, so a cell can
                // drive the pager and the sheet.
                items(episodes.size, itemContent = ShortTvEpisodeItem(episodes, pagerState, scope, showEpisodesSheet))
            }
        }
    }

    // A quality caps the video height; Auto lifts the cap. The choice holds for later episodes.
    if (showQualitySheet.value) {
        ModalBottomSheet(
            onDismissRequest = { showQualitySheet.value = false },
            containerColor = LanmerenSurface,
            dragHandle = qualitySheetDragHandle
        ) {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Quality", color = Color.White, fontFamily = LanmerenFontFamily, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = { showQualitySheet.value = false }, content = qualitySheetCloseIcon)
            }
            // One row per quality the listener has reported. The Auto entry with height 0 is
            // present from the start.
            adaptiveVideoQualities.value.forEach { (label, height) ->
                val isSelected = selectedAdaptiveHeight.intValue == height
                Text(
                    label,
                    color = if (isSelected) LanmerenRedBright else Color.White,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            selectedAdaptiveHeight.intValue = height
                            // Rebuilt from the current parameters, so other track settings are
                            // kept. setMaxVideoSize(Int.MAX_VALUE, height) caps only the height:
                            // choosing 720 allows any width with height at most 720, while 0
                            // clears the size limits. The parameters stay on the player across
                            // episodes.
                            exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon().apply {
                                if (height > 0) setMaxVideoSize(Int.MAX_VALUE, height) else clearVideoSizeConstraints()
                            }.build()
                            // Closes the sheet right after a choice, so one tap both applies the
                            // quality and dismisses.
                            showQualitySheet.value = false
                        }
                        .padding(horizontal = 16.dp, vertical = 14.dp)
                )
            }
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}
