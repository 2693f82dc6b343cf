/*
 * Renders the detail page for one title and routes the user to online playback, offline playback
 * or the download sheet. DetailScreen starts from the repository's cached detail. Three
 * LaunchedEffects then restore saved watch progress, warm up the stream for the likely first play,
 * and fetch the detail, forcing a refresh on retry. The body branches into a loading view, an
 * error view that falls back to a completed download, and a scrolling content list, which
 * detailScreenLazyList fills (detailScreenPlainList, below, is the plainer list it replaced). Play,
 * episode and download actions either call onPlayClick, open an offline player, or stage the
 * season, episode and title that the download sheet reads once showDownloadSheet turns true.
 * EpisodeItemCard draws one episode row from flags its caller computes.
 */
package com.lanmeren.app.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.lanmeren.app.data.download.DownloadItem
import com.lanmeren.app.data.download.DownloadManagerHelper
import com.lanmeren.app.data.download.DownloadStatus
import com.lanmeren.app.data.history.WatchHistoryItem
import com.lanmeren.app.data.history.WatchHistoryManager
import com.lanmeren.app.data.model.DetailResponse
import com.lanmeren.app.data.model.EpisodeInfo
import com.lanmeren.app.data.model.MovieItem
import com.lanmeren.app.data.repository.MovieRepository
import com.lanmeren.app.data.repository.loadDetail
import com.lanmeren.app.ui.components.DownloadOptionsBottomSheet
import com.lanmeren.app.ui.components.UserFriendlyErrorView
import com.lanmeren.app.ui.player.PlayerActivity
import com.lanmeren.app.ui.player.ShortTvPlayerActivity
import com.lanmeren.app.ui.theme.LanmerenBgBlack
import com.lanmeren.app.ui.theme.LanmerenBorder
import com.lanmeren.app.ui.theme.LanmerenBorderSubtle
import com.lanmeren.app.ui.theme.LanmerenCard
import com.lanmeren.app.ui.theme.LanmerenGlassOverlay
import com.lanmeren.app.ui.theme.LanmerenRedBright
import com.lanmeren.app.ui.theme.LanmerenSurfaceElevated
import com.lanmeren.app.ui.theme.LanmerenTextPrimary
import com.lanmeren.app.ui.theme.LanmerenTextSecondary
import com.lanmeren.app.util.ErrorSanitizer
import java.io.File
import kotlin.math.max

/**
 * Starts offline playback of a downloaded item, in the short-TV player or the regular one.
 */
private fun openOffline(context: Context, isShortTv: Boolean, item: DownloadItem, movie: MovieItem) {
    // Both branches pass the same nine arguments and differ only in which activity builds the
    // intent. An empty poster URL on the download record falls back to the movie's display poster,
    // so the player always gets some artwork when the movie has one.
    if (isShortTv) {
        context.startActivity(
            ShortTvPlayerActivity.createOfflineIntent(
                context,
                item.localFilePath,
                item.title,
                item.posterUrl.ifEmpty { movie.displayPoster },
                item.season,
                item.episode,
                item.subjectId,
                item.detailPath,
            )
        )
    } else {
        context.startActivity(
            PlayerActivity.createOfflineIntent(
                context,
                item.localFilePath,
                item.title,
                item.posterUrl.ifEmpty { movie.displayPoster },
                item.season,
                item.episode,
                item.subjectId,
                item.detailPath,
            )
        )
    }
}

/**
 * Holds all screen state locally in remembered Compose state. onPlayClick receives the id, the
 * detail slug, the season and the episode. Non-series titles pass 0 and 0, and series pass the
 * chosen or saved season and episode, so callers can tell the two apart by those numbers.
 */
@Composable
fun DetailScreen(
    movie: MovieItem,
    repository: MovieRepository,
    onBackClick: () -> Unit,
    onPlayClick: (String, String, Int, Int) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // remember keeps a single manager for the life of this composition instead of building a new
    // one on every recomposition.
    val historyManager = remember { WatchHistoryManager(context) }
    val downloadHelper = remember { DownloadManagerHelper.getInstance(context) }
    // Collecting the downloads flow as state makes every change in download status recompose the
    // screen. That reruns the remember(allDownloads) lookups below, so offline buttons and episode
    // icons update while the screen is open.
    val allDownloadsState = downloadHelper.downloadsFlow.collectAsState()
    val allDownloads by allDownloadsState

    // Read on every recomposition but used only as the initial value of detailResponse. A cache
    // hit therefore skips the loading view, and it also lets the fetch effect return early.
    val cachedDetail = repository.getCachedDetail(movie.actualId, movie.detailSlug)
    val detailState = remember { mutableStateOf(cachedDetail) }
    var detailResponse by detailState
    // Derived once from the initial detail. It is true only when nothing was cached, which is what
    // selects the loading branch on first composition.
    var isLoading by remember { mutableStateOf(detailResponse == null) }
    // Stays at 1 until the progress or fetch effects replace it with a saved season or the first
    // listed season.
    val selectedSeasonState = remember { mutableIntStateOf(1) }
    var selectedSeason by selectedSeasonState
    var errorMsg by remember { mutableStateOf<String?>(null) }
    // The retry buttons increment this value. Any value above 0 both restarts the fetch effect (it
    // is one of its keys) and passes forceRefresh = true, so a retry never returns the same cached
    // result.
    var retryKey by remember { mutableIntStateOf(0) }
    val isTitleExpandedState = remember { mutableStateOf(false) }
    val savedProgressState = remember { mutableStateOf<WatchHistoryItem?>(null) }
    var savedProgress by savedProgressState
    val showDownloadSheetState = remember { mutableStateOf(false) }
    var showDownloadSheet by showDownloadSheetState
    // Together with downloadEpisode and downloadEpisodeTitle, this is staged before
    // showDownloadSheet is set. Season 0 with episode 0 means the whole movie, which the sheet's
    // subtitle check turns into "Full Movie".
    val downloadSeasonState = remember { mutableIntStateOf(0) }
    val downloadSeason by downloadSeasonState
    val downloadEpisodeState = remember { mutableIntStateOf(0) }
    val downloadEpisode by downloadEpisodeState
    val downloadEpisodeTitleState = remember { mutableStateOf("") }
    val downloadEpisodeTitle by downloadEpisodeTitleState
    // Incremented each time the sheet reports that a download started; the sheet is closed in the
    // same callback.
    var downloadStartedCount by remember { mutableIntStateOf(0) }

    // Restore watch progress
    LaunchedEffect(movie.actualId) {
        // Runs once per title id. The season is chosen here only when a detail was already cached.
        // Otherwise the fetch effect picks the season after its response arrives, using whatever
        // progress has loaded by then.
        savedProgress = historyManager.getProgress(movie.actualId)
        if (detailResponse != null) {
            // A saved season wins over the first listed season, and with neither the season is 1.
            // For example, progress at season 3 on a show whose seasons start at 1 selects season
            // 3; a show with no progress and seasons starting at 2 selects 2.
            val firstSeason = detailResponse?.seasons?.firstOrNull()?.se ?: 1
            selectedSeason = savedProgress?.season ?: firstSeason
        }
    }

    // Pre-fetch stream
    LaunchedEffect(movie.actualId, movie.detailSlug) {
        // A blank detail slug falls back to the id. When both are blank, no prefetch is made.
        val slug = movie.detailSlug.ifBlank { movie.actualId }
        if (slug.isNotBlank()) {
            // Either subjectType 2 or a non-empty season list counts as episodic. With no detail
            // yet, both tests fail and the prefetch asks for season 0, episode 0, the same pair
            // non-series playback uses.
            val hasSeasons = detailResponse?.subjectType == 2 || !detailResponse?.seasons.isNullOrEmpty()
            // max(..., 1) raises saved values of 0 or below to 1, and missing progress gives 1.
            // For example, saved season 0 with episode 5 prefetches season 1, episode 5.
            val season = if (hasSeasons) max(savedProgress?.season ?: 1, 1) else 0
            val episode = if (hasSeasons) max(savedProgress?.episode ?: 1, 1) else 0
            // The returned value is not used here. The call only asks the repository for the
            // stream before the user presses play.
            repository.getStream(movie.actualId, slug, season, episode)
        }
    }

    // Fetch detail
    LaunchedEffect(movie.detailSlug, retryKey) {
        // Skips the request when a detail is already shown and no retry was asked for. Because
        // retryKey is a key, a retry always restarts this block and gets past this check.
        if (detailResponse != null && retryKey <= 0) return@LaunchedEffect
        // Clearing errorMsg while isLoading is true and no detail exists moves the when below back
        // to the loading view during a retry.
        isLoading = true; errorMsg = null
        repository.loadDetail(movie.detailSlug, movie.actualId, retryKey > 0)
            .onSuccess { response ->
            detailResponse = response
            val firstSeason = response.seasons?.firstOrNull()?.se ?: 1
            // Same season rule as the progress effect. Savedprogress is read at the moment the
            // response lands, so a saved season overrides the first listed season when it has
            // already loaded.
            selectedSeason = savedProgress?.season ?: firstSeason
        }
            .onFailure { error ->
                if (detailResponse == null) errorMsg = ErrorSanitizer.format(error, "Could not load title details. Please check your connection.")
            }
        // Reset after either outcome so the spinner never stays after the request finishes.
        isLoading = false
    }

    Box(modifier = modifier.fillMaxSize().background(LanmerenBgBlack)) {
        // Order matters. Loading without a detail is checked first, then an error without a
        // detail, and everything else falls to the content list. The content list reads
        // detailResponse through safe calls, so it also draws with a null detail, showing only the
        // hero and title with zero episodes.
        when {
            isLoading && detailResponse == null -> Box(modifier = Modifier.fillMaxSize()) {
                val poster = movie.displayPoster
                // The dimmed poster backdrop appears only when a poster URL exists. The spinner
                // and back button are drawn either way.
                if (poster.isNotBlank()) {
                    AsyncImage(
                        model = ImageRequest.Builder(LocalContext.current).data(poster).crossfade(true).build(),
                        contentDescription = movie.displayTitle,
                        modifier = Modifier.fillMaxWidth().height(380.dp).alpha(0.35f),
                        contentScale = ContentScale.Crop
                    )
                    // The vertical gradient darkens the top behind the back button and fades into
                    // the page background at the bottom edge of the 380dp banner.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(380.dp)
                            .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.6f), Color.Transparent, LanmerenBgBlack)))
                    )
                }
                // Each of the three branches repeats this circular back button, so the user can
                // always leave whether loading, failed or loaded.
                Box(
                    modifier = Modifier
                        .statusBarsPadding()
                        .padding(16.dp)
                        .size(42.dp)
                        .clip(CircleShape)
                        .background(LanmerenGlassOverlay)
                        .border(0.75.dp, LanmerenBorderSubtle, CircleShape)
                        .clickable(onClick = onBackClick),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", modifier = Modifier.size(20.dp), tint = Color.White)
                }
                Column(
                    modifier = Modifier.align(Alignment.Center).padding(top = 40.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(36.dp),
                        color = LanmerenRedBright,
                        strokeWidth = 3.dp
                    )
                    Spacer(Modifier.height(14.dp))
                    Text("Loading...", style = MaterialTheme.typography.bodyMedium.copy(color = LanmerenTextSecondary, fontSize = 13.sp, fontWeight = FontWeight.Medium))
                }
            }

            errorMsg != null && detailResponse == null -> {
                // Fall back to a downloaded copy when the details cannot be loaded
                val offlineItem = remember(allDownloads) {
                    downloadHelper.getDownloadedItem(movie.actualId, 0, 0)
                        ?: downloadHelper.getDownloadedItem(movie.actualId, 1, 1)
                        ?: allDownloads.firstOrNull {
                            it.subjectId == movie.actualId &&
                                it.status == DownloadStatus.COMPLETED &&
                                File(it.localFilePath).exists()
                        }
                }
                Box(modifier = Modifier.fillMaxSize().background(LanmerenBgBlack)) {
                    Box(
                        modifier = Modifier
                            .statusBarsPadding()
                            .padding(16.dp)
                            .size(42.dp)
                            .clip(CircleShape)
                            .background(LanmerenGlassOverlay)
                            .border(0.75.dp, LanmerenBorderSubtle, CircleShape)
                            .clickable(onClick = onBackClick),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", modifier = Modifier.size(20.dp), tint = Color.White)
                    }
                    // With a usable download, the page offers offline playback with a secondary
                    // online retry. Without one, it shows only the error view.
                    if (offlineItem != null) {
                        Column(
                            modifier = Modifier.align(Alignment.Center).padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Box(
                                modifier = Modifier
                                    .width(130.dp)
                                    .height(190.dp)
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(LanmerenSurfaceElevated)
                            ) {
                                AsyncImage(
                                    model = ImageRequest.Builder(LocalContext.current)
                                        .data(offlineItem.posterUrl.ifEmpty { movie.displayPoster })
                                        .crossfade(true)
                                        .build(),
                                    contentDescription = movie.displayTitle,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                            }
                            Spacer(Modifier.height(16.dp))
                            Text(
                                movie.displayTitle,
                                style = MaterialTheme.typography.titleMedium.copy(color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold),
                                textAlign = TextAlign.Center
                            )
                            Spacer(Modifier.height(6.dp))
                            Surface(
                                shape = CircleShape,
                                color = Color(0xFF00E676).copy(alpha = 0.15f),
                                border = BorderStroke(1.dp, Color(0xFF00E676).copy(alpha = 0.4f))
                            ) {
                                Text(
                                    "Available offline",
                                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                                    color = Color(0xFF00E676),
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                            Spacer(Modifier.height(20.dp))
                            // The item counts as short TV if either the detail or the movie item
                            // flags it, or either reports subjectType 7. In this branch
                            // detailResponse is always null, so the movie item's fields decide.
                            val isShortOffline = detailResponse?.isShortTv == true || movie.isShortTv ||
                                detailResponse?.subjectType == 7 || movie.subjectType == 7
                            Button(
                                onClick = { openOffline(context, isShortOffline, offlineItem, movie) },
                                modifier = Modifier.fillMaxWidth(0.85f).height(48.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = LanmerenRedBright),
                                shape = RoundedCornerShape(12.dp)
                            ) {
                                Icon(Icons.Default.PlayArrow, contentDescription = null, tint = Color.White)
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    if (isShortOffline) "Watch Shorts Offline" else "Watch Offline Now",
                                    color = Color.White,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            Spacer(Modifier.height(10.dp))
                            // Incrementing the key restarts the fetch effect with forceRefresh.
                            // The error clears as soon as that effect starts, which moves the
                            // screen to the loading view.
                            TextButton(onClick = { retryKey++ }) {
                                Text("Retry Online", color = LanmerenTextSecondary, fontSize = 13.sp)
                            }
                        }
                    } else {
                        // The !! holds because this branch is only reached when errorMsg is
                        // non-null.
                        UserFriendlyErrorView(
                            message = errorMsg!!,
                            onRetry = { retryKey++ },
                            modifier = Modifier.align(Alignment.Center)
                        )
                    }
                }
            }

            else -> {
                // Each season counts the larger of its listed episodes and maxEp, so a season
                // listing 8 episodes with maxEp 10 adds 10. Without seasons (none or an empty
                // list), the flat episode list's size is used, and with neither the total is 0.
                val totalEpisodes = detailResponse?.seasons?.takeIf { it.isNotEmpty() }?.sumOf { max(it.episodes.size, it.maxEp) }
                    ?: detailResponse?.episodes?.size ?: 0
                // A title with a series-like type but only one episode is not treated as a series.
                // It gets the movie-style Play and Download buttons and no episode list.
                val isSeries = (detailResponse?.subjectType == 2 || detailResponse?.subjectType == 7 ||
                    detailResponse?.isShortTv == true) && totalEpisodes > 1
                // The 100dp bottom padding lets the last episode card scroll above anything
                // overlaid at the bottom of the screen.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 100.dp),
                    content = DetailScreenListContent(
                        isSeries, movie, onBackClick, detailState, allDownloadsState, selectedSeasonState, savedProgressState,
                        context, onPlayClick, downloadHelper, downloadSeasonState, downloadEpisodeState, showDownloadSheetState,
                        isTitleExpandedState, downloadEpisodeTitleState
                    )
                )
            }
        }

        // Drawn after the when inside the same Box, so the sheet overlays whichever branch is
        // showing.
        if (showDownloadSheet) {
            DownloadOptionsBottomSheet(
                movie.displayTitle,
                movie.displayPoster,
                if (downloadSeason > 0 && downloadEpisode > 0) "Season $downloadSeason • Episode $downloadEpisode" else "Full Movie",
                detailResponse?.subjectId ?: movie.actualId,
                movie.detailSlug,
                downloadSeason,
                downloadEpisode,
                downloadEpisodeTitle,
                repository,
                downloadHelper,
                { showDownloadSheet = false },
                {
                    // Closes the sheet first, then counts the started download.
                    showDownloadSheet = false
                    downloadStartedCount++
                }
            )
        }
    }
}

/**
 * The plainer detail list, as DetailScreen drew it before detailScreenLazyList: a hero with the
 * season count, the expandable title with Play or Resume and, for a movie, Download or Watch
 * Offline, the cast names, the season chips and the episode cards. It takes the same state holders
 * as detailScreenLazyList, so either can fill the screen's list; its lines stand as they stood
 * inside DetailScreen.
 */
internal fun detailScreenPlainList(
    isSeries: Boolean,
    movie: MovieItem,
    onBackClick: () -> Unit,
    detailState: MutableState<DetailResponse?>,
    allDownloadsState: State<List<DownloadItem>>,
    selectedSeasonState: MutableIntState,
    savedProgressState: MutableState<WatchHistoryItem?>,
    context: Context,
    onPlayClick: (String, String, Int, Int) -> Unit,
    downloadHelper: DownloadManagerHelper,
    downloadSeasonState: MutableIntState,
    downloadEpisodeState: MutableIntState,
    showDownloadSheetState: MutableState<Boolean>,
    isTitleExpandedState: MutableState<Boolean>,
    downloadEpisodeTitleState: MutableState<String>,
    listScope: LazyListScope
) = with(listScope) {
    val detailResponse by detailState
    val allDownloads by allDownloadsState
    var selectedSeason by selectedSeasonState
    val savedProgress by savedProgressState
    var downloadSeason by downloadSeasonState
    var downloadEpisode by downloadEpisodeState
    var showDownloadSheet by showDownloadSheetState
    var isTitleExpanded by isTitleExpandedState
    var downloadEpisodeTitle by downloadEpisodeTitleState
                    // Hero banner
                    item {
                        Box(modifier = Modifier.fillMaxWidth().height(380.dp)) {
                            AsyncImage(
                                model = ImageRequest.Builder(LocalContext.current).data(movie.displayPoster).crossfade(true).build(),
                                contentDescription = movie.displayTitle,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop
                            )
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.6f), Color.Transparent, LanmerenBgBlack)))
                            )
                            Box(
                                modifier = Modifier
                                    .statusBarsPadding()
                                    .padding(16.dp)
                                    .size(42.dp)
                                    .clip(CircleShape)
                                    .background(LanmerenGlassOverlay)
                                    .border(0.75.dp, LanmerenBorderSubtle, CircleShape)
                                    .clickable(onClick = onBackClick),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", modifier = Modifier.size(20.dp), tint = Color.White)
                            }
                            // The season badge is hidden when there are no seasons and uses the
                            // singular form for exactly one.
                            val seasonCount = detailResponse?.seasons?.size ?: 0
                            if (seasonCount > 0) {
                                Text(
                                    if (seasonCount == 1) "1 Season" else "$seasonCount Seasons",
                                    modifier = Modifier.align(Alignment.BottomStart).padding(horizontal = 20.dp, vertical = 8.dp),
                                    style = MaterialTheme.typography.labelMedium.copy(color = LanmerenTextSecondary, fontSize = 12.sp)
                                )
                            }
                        }
                    }

                    // Title and actions
                    item {
                        // Only the movie slot (season 0, episode 0) is checked. Keying on
                        // allDownloads flips the second button to "Watch Offline" as soon as that
                        // download completes.
                        val offlineMovie = remember(allDownloads) { downloadHelper.getDownloadedItem(movie.actualId, 0, 0) }
                        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp)) {
                            // Tapping the title toggles between two ellipsized lines and the full
                            // text.
                            Text(
                                text = movie.displayTitle,
                                style = MaterialTheme.typography.headlineSmall.copy(color = Color.White, fontWeight = FontWeight.Bold),
                                maxLines = if (isTitleExpanded) Int.MAX_VALUE else 2,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.clickable { isTitleExpanded = !isTitleExpanded }
                            )
                            Spacer(Modifier.height(16.dp))
                            Button(
                                onClick = {
                                    if (isSeries) {
                                        // A series resumes from the saved season and episode.
                                        // Without progress, it plays episode 1 of the selected
                                        // season.
                                        onPlayClick(movie.actualId, movie.detailSlug, savedProgress?.season ?: selectedSeason, savedProgress?.episode ?: 1)
                                    } else {
                                        // Non-series playback always uses 0 and 0, which matches
                                        // the movie download slot checked above.
                                        onPlayClick(movie.actualId, movie.detailSlug, 0, 0)
                                    }
                                },
                                modifier = Modifier.fillMaxWidth().height(48.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = LanmerenRedBright),
                                shape = RoundedCornerShape(12.dp)
                            ) {
                                Icon(Icons.Default.PlayArrow, contentDescription = null, tint = Color.White)
                                Spacer(Modifier.width(8.dp))
                                // The label reads "Resume" whenever any saved progress exists,
                                // even for a series whose saved episode differs from the selected
                                // season.
                                Text(if (savedProgress != null) "Resume" else "Play", color = Color.White, fontWeight = FontWeight.Bold)
                            }
                            // Only non-series titles get this button. Series are downloaded one
                            // episode at a time from each card's icon.
                            if (!isSeries) {
                                Spacer(Modifier.height(10.dp))
                                Button(
                                    onClick = {
                                        val downloaded = offlineMovie
                                        if (downloaded != null) {
                                            // An existing download opens the offline player
                                            // directly instead of showing the sheet. The short-TV
                                            // choice here checks only the isShortTv flags, not
                                            // subjectType.
                                            openOffline(context, detailResponse?.isShortTv == true || movie.isShortTv, downloaded, movie)
                                        } else {
                                            // Reset to the movie slot so values left over from an
                                            // earlier episode download do not leak into the sheet.
                                            downloadSeason = 0
                                            downloadEpisode = 0
                                            downloadEpisodeTitle = ""
                                            showDownloadSheet = true
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth().height(48.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = LanmerenSurfaceElevated),
                                    shape = RoundedCornerShape(12.dp)
                                ) {
                                    Icon(
                                        if (offlineMovie != null) Icons.Default.CheckCircle else Icons.Default.FileDownload,
                                        contentDescription = null,
                                        tint = Color.White
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    Text(if (offlineMovie != null) "Watch Offline" else "Download", color = Color.White, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }

                    // Taking a local copy allows the smart cast needed to test cast. The whole
                    // cast section is left out when the list is empty.
                    val currentDetail = detailResponse
                    if (currentDetail != null && currentDetail.cast.isNotEmpty()) {
                        // Cast
                        item {
                            val cast = detailResponse?.cast ?: emptyList()
                            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
                                Text(
                                    "Cast",
                                    modifier = Modifier.padding(horizontal = 20.dp),
                                    style = MaterialTheme.typography.titleMedium.copy(color = LanmerenTextPrimary, fontWeight = FontWeight.Bold)
                                )
                                Spacer(Modifier.height(8.dp))
                                LazyRow(
                                    contentPadding = PaddingValues(horizontal = 20.dp),
                                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                                ) {
                                    items(cast) { member ->
                                        Text(member.name, color = LanmerenTextSecondary, fontSize = 13.sp)
                                    }
                                }
                            }
                        }
                    }

                    // A null season list becomes empty, so the selector appears only for a series
                    // with more than one season.
                    val seasons = detailResponse?.seasons ?: emptyList()
                    if (isSeries && seasons.size > 1) {
                        // Season selector
                        item {
                            LazyRow(
                                modifier = Modifier.padding(vertical = 8.dp),
                                contentPadding = PaddingValues(horizontal = 20.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                items(seasons) { season ->
                                    val isSelected = season.se == selectedSeason
                                    Box(
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(20.dp))
                                            .background(if (isSelected) LanmerenRedBright else LanmerenSurfaceElevated)
                                            .clickable { selectedSeason = season.se }
                                            .padding(horizontal = 16.dp, vertical = 8.dp)
                                    ) {
                                        Text(
                                            "Season ${season.se}",
                                            color = Color.White,
                                            fontSize = 13.sp,
                                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // A flat episode list on the detail takes priority over the selected season's
                    // episodes. With a flat list, switching season chips does not change the rows
                    // shown, though it still changes the season passed to playback.
                    val episodes = detailResponse?.episodes
                        ?: detailResponse?.seasons?.firstOrNull { it.se == selectedSeason }?.episodes
                        ?: emptyList()
                    if (isSeries && episodes.isNotEmpty()) {
                        item {
                            Text(
                                "Episodes (${episodes.size})",
                                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                                style = MaterialTheme.typography.titleMedium.copy(color = LanmerenTextPrimary, fontWeight = FontWeight.Bold)
                            )
                        }
                        // Rows are keyed by episode number, so episode numbers must be unique
                        // within the list, since LazyColumn requires unique keys.
                        items(episodes, key = { it.ep }) { episode ->
                            val isCurrent = savedProgress?.let { it.season == selectedSeason && it.episode == episode.ep } == true
                            // Takes the first download record for this id, season and episode. Any
                            // status other than COMPLETED is shown with the "Started" check.
                            val episodeDownload = allDownloads.firstOrNull {
                                it.subjectId == movie.actualId && it.season == selectedSeason && it.episode == episode.ep
                            }
                            EpisodeItemCard(
                                episode = episode,
                                season = selectedSeason,
                                backdropUrl = movie.displayPoster,
                                item = if (isCurrent) savedProgress else null,
                                isDownloaded = episodeDownload?.status == DownloadStatus.COMPLETED,
                                isDownloading = episodeDownload != null && episodeDownload.status != DownloadStatus.COMPLETED,
                                onClick = { onPlayClick(movie.actualId, movie.detailSlug, selectedSeason, episode.ep) },
                                onDownloadClick = {
                                    downloadSeason = selectedSeason
                                    downloadEpisode = episode.ep
                                    downloadEpisodeTitle = episode.displayTitle
                                    showDownloadSheet = true
                                }
                            )
                        }
                    }
}

/**
 * Draws one episode row. Tapping anywhere on the row calls onClick, while the trailing icon button
 * handles download taps separately. Every thumbnail uses the same backdropUrl supplied by the
 * caller, with a play glyph, an episode badge and an optional progress bar layered on top.
 */
@Composable
fun EpisodeItemCard(
    episode: EpisodeInfo, season: Int, backdropUrl: String,
    item: WatchHistoryItem?, isDownloaded: Boolean = false, isDownloading: Boolean = false, progress: Int = 0,
    onClick: () -> Unit, onDownloadClick: () -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp)
        .clip(RoundedCornerShape(14.dp)).background(LanmerenCard)
        .border(0.75.dp, LanmerenBorder, RoundedCornerShape(14.dp))
        .clickable(onClick = onClick)
        .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Thumbnail
        Box(modifier = Modifier.width(110.dp).height(68.dp).clip(RoundedCornerShape(10.dp)).background(LanmerenSurfaceElevated)) {
            AsyncImage(model = ImageRequest.Builder(LocalContext.current).data(backdropUrl).crossfade(true).build(),
                contentDescription = episode.displayTitle, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // The dark scrim keeps the play glyph and episode badge readable over bright artwork.
            Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)))
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.7f))
                    .align(Alignment.Center),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.PlayArrow, contentDescription = "Play", modifier = Modifier.size(16.dp), tint = Color.White)
            }
            Box(modifier = Modifier.align(Alignment.TopStart).padding(5.dp).clip(RoundedCornerShape(4.dp))
                .background(Color.Black.copy(alpha = 0.75f)).padding(horizontal = 5.dp, vertical = 1.dp)) {
                Text("EP ${episode.ep}", style = MaterialTheme.typography.labelSmall.copy(color = Color.White, fontSize = 8.sp, fontWeight = FontWeight.Bold))
            }
            // The progress bar shows only for the row carrying a history item with a positive
            // progress ratio.
            if (item != null && item.progressRatio > 0f) {
                LinearProgressIndicator(
                    progress = { item.progressRatio },
                    modifier = Modifier.fillMaxWidth().height(3.dp).align(Alignment.BottomCenter),
                    color = LanmerenRedBright,
                    trackColor = Color.White.copy(alpha = 0.2f)
                )
            }
        }
        
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(episode.displayTitle, style = MaterialTheme.typography.titleMedium.copy(color = LanmerenTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(3.dp))
            // A row with history shows the remaining time in the accent colour. Other rows show
            // their season and episode numbers.
            Text(
                text = if (item != null) "Resume • ${item.formattedRemainingTime}" else "Season $season • Episode ${episode.ep}",
                style = MaterialTheme.typography.bodySmall.copy(color = if (item != null) LanmerenRedBright else LanmerenTextSecondary, fontSize = 11.sp)
            )
        }

        IconButton(onClick = onDownloadClick, modifier = Modifier.size(38.dp)) {
            // Downloaded takes precedence over downloading, and downloading over the plain icon.
            // The button stays clickable in all three states, so onDownloadClick still fires for a
            // finished download.
            if (isDownloaded) {
                Icon(Icons.Default.CheckCircle, contentDescription = "Downloaded", modifier = Modifier.size(20.dp), tint = Color(0xFF00E676))
            } else if (isDownloading) {
                Icon(Icons.Default.Check, contentDescription = "Started", modifier = Modifier.size(20.dp), tint = Color(0xFF00E676))
            } else {
                Icon(Icons.Default.FileDownload, contentDescription = "Download Episode", modifier = Modifier.size(20.dp), tint = LanmerenTextSecondary)
            }
        }
    }
}
