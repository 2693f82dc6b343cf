/*
 * Holds a fixed set of the bottom sheet's arguments. When called with a Composer and a flag Int,
 * it forwards all of them to restartDownloadOptionsBottomSheet, so every later call repeats the
 * same arguments.
 */
package com.lanmeren.app.ui.components

import androidx.compose.runtime.Composer
import com.lanmeren.app.data.download.DownloadManagerHelper
import com.lanmeren.app.data.repository.MovieRepository

// Recomposition callback: re-runs the bottom sheet with the arguments it captured.
class DownloadOptionsBottomSheetExternalSyntheticLambda0(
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
    val onDismiss: Function0<Unit>,
    val onDownload: Function1<Any?, Unit>,
    val changed: Int,
    val changed1: Int,
    val defaultMask: Int
) : Function2<Composer, Int, Any?> {

    /**
     * changedFlags is supplied fresh on each call, while changed, changed1 and defaultMask stay as
     * captured at construction; both sets are passed on.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? {
        return restartDownloadOptionsBottomSheet(
            movieId, title, posterUrl, detailPath, mediaType, season, episode, episodeTitle,
            movieRepository, downloadManagerHelper, onDismiss, onDownload, changed, changed1, defaultMask,
            composer, changedFlags
        )
    }
}
