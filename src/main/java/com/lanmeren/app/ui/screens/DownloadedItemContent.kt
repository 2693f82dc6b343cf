/*
 * Renders one downloaded item per lazy-list index, wiring play, show and remove to action
 * functions that receive the captured context or download helper.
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
    private val itemToDeleteDelegate: MutableState<DownloadItem?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // Unlike the other three callbacks, onDelete performs no action itself; it only writes the
        // item into the shared MutableState passed at construction.
        DownloadedCardItem(
            item = item,
            onPlay = { playDownloadedAction(context, item) },
            onShow = { showDownloadedAction(downloadManagerHelper, item) },
            onRemove = { removeDownloadedAction(downloadManagerHelper, item) },
            onDelete = { itemToDeleteDelegate.value = item },
        )
    }
}
