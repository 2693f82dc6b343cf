/*
 * Renders one row of a watch-history list by index, pairing the history entry with a completed
 * download of the same episode, if one exists. Construction captures the list, the context, both
 * managers and the shared states. invoke is then called once per lazy-list index. It hands the
 * card callbacks that send resume, open and remove to separate action functions, which follow the
 * class.
 */
package com.lanmeren.app.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanmeren.app.data.download.DownloadItem
import com.lanmeren.app.data.download.DownloadManagerHelper
import com.lanmeren.app.data.download.DownloadStatus
import com.lanmeren.app.data.history.WatchHistoryItem
import com.lanmeren.app.data.history.WatchHistoryManager
import java.io.File
import com.lanmeren.app.ui.player.PlayerActivity
import com.lanmeren.app.ui.player.ShortTvPlayerActivity

internal class HistoryItemContent(
    private val items: List<WatchHistoryItem>,
    private val context: Context,
    private val onResumePlay: (WatchHistoryItem) -> Unit,
    private val historyManager: WatchHistoryManager,
    private val downloadManagerHelper: DownloadManagerHelper,
    private val downloadedItems: State<List<DownloadItem>>,
    private val historyItems: MutableState<List<WatchHistoryItem>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items; an out-of-range value throws.
        val item = items[index]
        // Completed download of the same episode whose file is still on disk
        val matchingDownload =
            downloadedItems.value.firstOrNull {
                // firstOrNull gives null when no download matches, and that null reaches the card
                // and every action. The file check runs again on each recomposition.
                it.subjectId == item.subjectId &&
                    it.season == item.season &&
                    it.episode == item.episode &&
                    it.status == DownloadStatus.COMPLETED &&
                    File(it.localFilePath).exists()
            }
        // Each lambda captures this composition's matchingDownload, so a download that finishes
        // later is seen only after recomposition.
        HistoryCardItem(
            item = item,
            downloadItem = matchingDownload,
            onResumeClick = {
                resumeAction(
                    matchingDownload = matchingDownload,
                    item = item,
                    context = context,
                    onResumePlay = onResumePlay,
                )
            },
            onWatchOfflineClick = { openAction(matchingDownload, item, context) },
            onDeleteClick = {
                removeAction(
                    historyManager = historyManager,
                    item = item,
                    downloadManagerHelper = downloadManagerHelper,
                    historyItems = historyItems,
                )
            },
        )
    }
}

/**
 * A row with a completed download of its episode plays the file; any other row goes to
 * onResumePlay.
 */
internal fun resumeAction(
    matchingDownload: DownloadItem?,
    item: WatchHistoryItem,
    context: Context,
    onResumePlay: (WatchHistoryItem) -> Unit,
) {
    if (matchingDownload != null) openAction(matchingDownload, item, context) else onResumePlay(item)
}

/** Opens the row's download in the offline player; a row without a download does nothing. */
internal fun openAction(matchingDownload: DownloadItem?, item: WatchHistoryItem, context: Context) {
    val download = matchingDownload ?: return
    context.startActivity(
        if (item.isShortTv) {
            ShortTvPlayerActivity.createOfflineIntent(
                context, download.localFilePath, item.title, item.posterUrl,
                item.season, item.episode, item.subjectId, item.detailPath
            )
        } else {
            PlayerActivity.createOfflineIntent(
                context, download.localFilePath, item.title, item.posterUrl,
                item.season, item.episode, item.subjectId, item.detailPath
            )
        }
    )
}

/** Drops the row's episode from the history and reloads the list shown. */
internal fun removeAction(
    historyManager: WatchHistoryManager,
    item: WatchHistoryItem,
    downloadManagerHelper: DownloadManagerHelper,
    historyItems: MutableState<List<WatchHistoryItem>>,
) {
    historyManager.remove(item.subjectId, item.season, item.episode)
    refreshHistory(historyManager, downloadManagerHelper, historyItems)
}
