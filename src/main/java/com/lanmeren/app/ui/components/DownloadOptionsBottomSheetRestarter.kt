/*
 * Holds a fixed set of the bottom sheet's arguments. When invoked in composition, it forwards all
 * of them to restartDownloadOptionsBottomSheet, so every later call repeats the same arguments.
 * restartDownloadOptionsBottomSheet, below, draws the sheet with them.
 */
package com.lanmeren.app.ui.components

import androidx.compose.runtime.Composable
import com.lanmeren.app.data.download.DownloadManagerHelper
import com.lanmeren.app.data.repository.MovieRepository
import com.lanmeren.app.data.download.DownloadItem

// Recomposition callback: re-runs the bottom sheet with the arguments it captured.
class DownloadOptionsBottomSheetRestarter(
    val movieId: String,
    val title: String,
    val posterUrl: String,
    val detailPath: String,
    val mediaType: String,
    val season: Int,
    val episode: Int,
    val episodeTitle: String,
    val movieRepository: MovieRepository,
    val downloadManagerHelper: DownloadManagerHelper,
    val onDismiss: () -> Unit,
    val onDownload: (Any?) -> Unit,
    val changed: Int,
    val changed1: Int,
    val defaultMask: Int
) {

    /**
     * changed, changed1 and defaultMask stay as captured at construction and are passed on.
     */
    @Composable
    operator fun invoke() {
        restartDownloadOptionsBottomSheet(
            movieId, title, posterUrl, detailPath, mediaType, season, episode, episodeTitle,
            movieRepository, downloadManagerHelper, onDismiss, onDownload, changed, changed1, defaultMask
        )
    }
}

/**
 * The restart path of DownloadOptionsBottomSheetRestarter: draws the sheet again
 * with the captured arguments, the media type as its subtitle. The masks are the change and default
 * flags the Compose compiler keeps for such a restart; source code has no use for them.
 */
@Composable
internal fun restartDownloadOptionsBottomSheet(
    movieId: String,
    title: String,
    posterUrl: String,
    detailPath: String,
    mediaType: String,
    season: Int,
    episode: Int,
    episodeTitle: String,
    repository: MovieRepository,
    downloadHelper: DownloadManagerHelper,
    onDismiss: () -> Unit,
    onDownloadStarted: (DownloadItem) -> Unit,
    changed: Int,
    changed1: Int,
    defaultMask: Int
) {
    DownloadOptionsBottomSheet(
        title, posterUrl, mediaType, movieId, detailPath, season, episode, episodeTitle,
        repository, downloadHelper, onDismiss, onDownloadStarted
    )
}
