/*
 * Renders one downloaded item per lazy-list index, wiring play, resume and pause to action
 * functions that receive the captured context or download helper; the actions follow the class.
 */
package com.lanmeren.app.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanmeren.app.data.download.DownloadItem
import com.lanmeren.app.data.download.DownloadManagerHelper

internal class DownloadedItemContent(
    private val items: List<DownloadItem>,
    private val context: Context,
    private val downloadManagerHelper: DownloadManagerHelper,
    private val itemToDelete: MutableState<DownloadItem?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // Unlike the other three callbacks, onDeleteClick performs no action itself; it only writes
        // the item into the shared MutableState passed at construction.
        DownloadedCardItem(
            item = item,
            onPlayOfflineClick = { playDownloadedAction(context, item) },
            onResumeClick = { resumeDownloadAction(downloadManagerHelper, item) },
            onPauseClick = { pauseDownloadAction(downloadManagerHelper, item) },
            onDeleteClick = { itemToDelete.value = item },
        )
    }
}

/** Plays a downloaded file in the player of its kind. */
internal fun playDownloadedAction(context: Context, item: DownloadItem) {
    openAction(item, item.toWatchHistoryItem(), context)
}

/** Resumes a paused or failed download. */
internal fun resumeDownloadAction(downloadManagerHelper: DownloadManagerHelper, item: DownloadItem) {
    downloadManagerHelper.resumeDownload(item.id)
}

/** Pauses a running download (cancelDownload keeps the partial file and marks it PAUSED). */
internal fun pauseDownloadAction(downloadManagerHelper: DownloadManagerHelper, item: DownloadItem) {
    downloadManagerHelper.cancelDownload(item.id)
}
