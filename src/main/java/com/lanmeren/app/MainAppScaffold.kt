/*
 * Serves as the app's root screen: it holds the navigation state in Compose and decides which of
 * three layers fills the screen. Live TV has the highest priority, then a detail overlay for a
 * selected item, then the tabbed scaffold with top and bottom bars. Back presses unwind the layers
 * in the same order as they are rendered. Every play request goes through one of two routes. A
 * history item that has a downloaded file for its subject, season and episode opens a player
 * activity directly. All other requests go to the caller's onStartPlayer callback.
 */
package com.lanmeren.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.lanmeren.app.data.analytics.AnalyticsHelper
import com.lanmeren.app.data.download.DownloadManagerHelper
import com.lanmeren.app.data.history.WatchHistoryManager
import com.lanmeren.app.data.model.MovieItem
import com.lanmeren.app.data.repository.LiveTvRepository
import com.lanmeren.app.data.repository.MovieRepository
import com.lanmeren.app.ui.components.NavTab
import com.lanmeren.app.ui.components.LanmerenBottomNav
import com.lanmeren.app.ui.components.LanmerenTopBar
import com.lanmeren.app.ui.player.PlayerActivity
import com.lanmeren.app.ui.player.ShortTvPlayerActivity
import com.lanmeren.app.ui.screens.AnimeScreen
import com.lanmeren.app.ui.screens.DetailScreen
import com.lanmeren.app.ui.screens.HistoryScreen
import com.lanmeren.app.ui.screens.HomeScreen
import com.lanmeren.app.ui.screens.LiveTvScreen
import com.lanmeren.app.ui.screens.MarvelScreen
import com.lanmeren.app.ui.screens.MoviesScreen
import com.lanmeren.app.ui.screens.SearchScreen
import com.lanmeren.app.ui.screens.SeriesScreen
import com.lanmeren.app.ui.screens.ShortTvScreen
import com.lanmeren.app.ui.theme.LanmerenBgBlack
import com.lanmeren.app.util.TelegramLauncher

/**
 * onStartPlayer takes its arguments in this order: subjectId, detailPath, title, poster, season,
 * episode and the short-TV flag. Every call in this function uses that order, so adding or
 * reordering parameters means updating all six call sites.
 */
@Composable
fun MainAppScaffold(
    repository: MovieRepository,
    onStartPlayer: (String, String, String, String, Int, Int, Boolean) -> Unit
) {
    val context = LocalContext.current
    // remember builds these helpers once, when this composable first enters composition, and
    // reuses them on every recomposition, so each tab and callback shares the same instances.
    val historyManager = remember { WatchHistoryManager(context) }
    val downloadHelper = remember { DownloadManagerHelper.getInstance(context) }
    val liveTvRepository = remember { LiveTvRepository() }

    // These three values together form the navigation state. showLiveTv outranks
    // selectedMovieForDetail, which outranks currentTab, both when rendering and when handling
    // back.
    var currentTab by remember { mutableStateOf(NavTab.HOME) }
    var selectedMovieForDetail by remember { mutableStateOf<MovieItem?>(null) }
    var showLiveTv by remember { mutableStateOf(false) }

    // --- Analytics Tracking ---
    LaunchedEffect(currentTab) {
        // The effect is keyed on currentTab, so it runs on first composition (logging "Tab_HOME")
        // and again each time the tab changes, but not on recompositions that leave the tab
        // unchanged.
        AnalyticsHelper.logScreenView("Tab_${currentTab.name}")
    }

    // The effect restarts whenever the selected item changes, including when it is cleared to
    // null, which let skips. Because closing the detail sets null, reopening the same item logs a
    // click again. The category is the genre when it is non-null; otherwise it is "short_tv" or
    // "movie" depending on isShortTv.
    LaunchedEffect(selectedMovieForDetail) {
        selectedMovieForDetail?.let { movie ->
            AnalyticsHelper.logMovieClick(
                movieId = movie.actualId,
                movieTitle = movie.displayTitle,
                category = movie.genre ?: if (movie.isShortTv) "short_tv" else "movie"
            )
        }
    }

    // Handle Hardware Back Button
    BackHandler(enabled = showLiveTv || selectedMovieForDetail != null || currentTab != NavTab.HOME) {
        // The handler is enabled only when something is off the default state. On HOME with no
        // overlay open, back is left to the default system handling. Each press clears exactly one
        // level: from a detail opened on the MOVIES tab, the first press closes the detail and the
        // second returns to HOME.
        if (showLiveTv) {
            showLiveTv = false
        } else if (selectedMovieForDetail != null) {
            selectedMovieForDetail = null
        } else {
            currentTab = NavTab.HOME
        }
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = LanmerenBgBlack
    ) {
        // Live TV and the detail screen replace the whole scaffold rather than sitting inside it,
        // so the top and bottom bars are hidden while either one is shown.
        if (showLiveTv) {
            // Full screen Live TV Renderer overlay
            LiveTvScreen(
                repository = liveTvRepository,
                onBack = { showLiveTv = false }
            )
        } else if (selectedMovieForDetail != null) {
            // Full screen Details renderer overlay
            val selected = selectedMovieForDetail!!
            // onPlayClick reads selectedMovieForDetail again at click time instead of using the
            // captured value. The item counts as short TV if it is flagged as such or if
            // subjectType is 7. The title falls back to "Now Playing" and the poster to an empty
            // string, and the season and episode come from DetailScreen.
            DetailScreen(
                movie = selected,
                repository = repository,
                onBackClick = { selectedMovieForDetail = null },
                onPlayClick = { subjectId, detailPath, season, episode ->
                    val isShort = selectedMovieForDetail?.isShortTv == true || selectedMovieForDetail?.subjectType == 7
                    val title = selectedMovieForDetail?.displayTitle ?: "Now Playing"
                    val poster = selectedMovieForDetail?.displayPoster ?: ""
                    onStartPlayer(subjectId, detailPath, title, poster, season, episode, isShort)
                }
            )
        } else {
            // paddingValues from the Scaffold is applied to the content Box so the tab screens are
            // not drawn under the top bar or the bottom navigation.
            Scaffold(
                topBar = {
                    LanmerenTopBar(
                        onTelegramClick = { TelegramLauncher.openTelegram(context) },
                        onLiveTvClick = { showLiveTv = true }
                    )
                },
                bottomBar = {
                    LanmerenBottomNav(
                        selectedTab = currentTab,
                        onTabSelected = { currentTab = it }
                    )
                },
                containerColor = LanmerenBgBlack
            ) { paddingValues ->
                Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
                    // The bottom navigation switches the tab through currentTab. The detail
                    // overlay and live TV flag sit outside this when, so a tab change never clears
                    // them, and they cannot be open while the bars are visible anyway.
                    when (currentTab) {
                        // A direct play from the home screen always starts at season 1, episode 1,
                        // and uses the same short-TV rule as the detail screen.
                        NavTab.HOME -> HomeScreen(
                            repository = repository,
                            manager = historyManager,
                            onMovieClick = { selectedMovieForDetail = it },
                            onPlayClick = { movie ->
                                val isShort = movie.isShortTv || movie.subjectType == 7
                                onStartPlayer(
                                    movie.actualId,
                                    movie.detailSlug,
                                    movie.displayTitle,
                                    movie.displayPoster,
                                    1,
                                    1,
                                    isShort
                                )
                            },
                            onHistoryClick = { historyItem ->
                                // Priority Check: Use Local Offline File if downloaded!
                                val downloadedItem = downloadHelper.getDownloadedItem(
                                    subjectId = historyItem.subjectId,
                                    season = historyItem.season,
                                    episode = historyItem.episode
                                )
                                
                                if (downloadedItem != null) {
                                    // The lookup key is subjectId plus season plus episode, so a
                                    // download of a different episode of the same subject does not
                                    // match. The player is chosen only by the history item's
                                    // isShortTv flag; subjectType is not checked on this path.
                                    val offlineIntent = if (historyItem.isShortTv) {
                                        ShortTvPlayerActivity.createOfflineIntent(
                                            context, downloadedItem.localFilePath, historyItem.title, historyItem.posterUrl,
                                            historyItem.season, historyItem.episode, historyItem.subjectId, historyItem.detailPath
                                        )
                                    } else {
                                        PlayerActivity.createOfflineIntent(
                                            context, downloadedItem.localFilePath, historyItem.title, historyItem.posterUrl,
                                            historyItem.season, historyItem.episode, historyItem.subjectId, historyItem.detailPath
                                        )
                                    }
                                    // The offline intent is launched here on the spot, bypassing
                                    // onStartPlayer, so any work that callback does is skipped for
                                    // downloaded items.
                                    context.startActivity(offlineIntent)
                                } else {
                                    // Fallback to the online player
                                    onStartPlayer(
                                        historyItem.subjectId,
                                        historyItem.detailPath,
                                        historyItem.title,
                                        historyItem.posterUrl,
                                        historyItem.season,
                                        historyItem.episode,
                                        historyItem.isShortTv
                                    )
                                }
                            },
                            onLiveTvClick = { showLiveTv = true }
                        )
                        // The movie, anime, Marvel and series tabs only select an item, which
                        // makes the next recomposition show the detail overlay.
                        NavTab.MOVIES -> MoviesScreen(
                            repository = repository,
                            onContentClick = { selectedMovieForDetail = it }
                        )
                        NavTab.ANIME -> AnimeScreen(
                            repository = repository,
                            onMovieClick = { selectedMovieForDetail = it }
                        )
                        NavTab.MARVEL -> MarvelScreen(
                            repository = repository,
                            onMovieClick = { selectedMovieForDetail = it }
                        )
                        // Short TV episodes are always started at season 1, episode 1 with the
                        // short flag forced to true, without passing through the detail screen.
                        NavTab.SHORT_TV -> ShortTvScreen(
                            repository = repository,
                            onPlayEpisode = { subjectId, detailPath, title, poster ->
                                onStartPlayer(
                                    subjectId,
                                    detailPath,
                                    title,
                                    poster,
                                    1,
                                    1,
                                    true
                                )
                            },
                            onContentClick = { selectedMovieForDetail = it }
                        )
                        NavTab.SERIES -> SeriesScreen(
                            repository = repository,
                            onContentClick = { selectedMovieForDetail = it }
                        )
                        // This is the same offline-first logic as the home screen's
                        // onHistoryClick, so any change to how downloads or players are chosen
                        // must be made in both places.
                        NavTab.HISTORY -> HistoryScreen(
                            historyManager = historyManager,
                            onResumePlay = { historyItem ->
                                // Priority Check: Use Local Offline File if available!
                                val downloadedItem = downloadHelper.getDownloadedItem(
                                    subjectId = historyItem.subjectId,
                                    season = historyItem.season,
                                    episode = historyItem.episode
                                )
                                
                                if (downloadedItem != null) {
                                    // The choice works as on the home path: a history item flagged
                                    // isShortTv opens ShortTvPlayerActivity with the local file
                                    // path, and anything else opens PlayerActivity.
                                    val offlineIntent = if (historyItem.isShortTv) {
                                        ShortTvPlayerActivity.createOfflineIntent(
                                            context, downloadedItem.localFilePath, historyItem.title, historyItem.posterUrl,
                                            historyItem.season, historyItem.episode, historyItem.subjectId, historyItem.detailPath
                                        )
                                    } else {
                                        PlayerActivity.createOfflineIntent(
                                            context, downloadedItem.localFilePath, historyItem.title, historyItem.posterUrl,
                                            historyItem.season, historyItem.episode, historyItem.subjectId, historyItem.detailPath
                                        )
                                    }
                                    // As on the home path, this starts the activity from the
                                    // composable's context rather than through onStartPlayer.
                                    context.startActivity(offlineIntent)
                                } else {
                                    // Fallback to the online player
                                    onStartPlayer(
                                        historyItem.subjectId,
                                        historyItem.detailPath,
                                        historyItem.title,
                                        historyItem.posterUrl,
                                        historyItem.season,
                                        historyItem.episode,
                                        historyItem.isShortTv
                                    )
                                }
                            }
                        )
                        // A search result opens the detail overlay. Because the tab stays SEARCH,
                        // closing the detail returns to the search screen, and only a further back
                        // press goes HOME.
                        NavTab.SEARCH -> SearchScreen(
                            repository = repository,
                            onClickSearchItem = { selectedMovieForDetail = it }
                        )
                    }
                }
            }
        }
    }
}
