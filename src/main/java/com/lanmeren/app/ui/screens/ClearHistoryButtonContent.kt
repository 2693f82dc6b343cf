/*
 * Draws a button that wipes all watch history, reloads the shared history list and resets the
 * clear-history dialog flag.
 */
package com.lanmeren.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanmeren.app.data.download.DownloadManagerHelper
import com.lanmeren.app.data.history.WatchHistoryItem
import com.lanmeren.app.data.history.WatchHistoryManager
import com.lanmeren.app.ui.theme.LanmerenRed

internal class ClearHistoryButtonContent(
    private val historyManager: WatchHistoryManager,
    private val downloadManagerHelper: DownloadManagerHelper,
    private val historyItems: MutableState<List<WatchHistoryItem>>,
    private val showClearHistoryDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Order matters here: history is cleared first so that refreshHistory reloads the
        // now-emptied list into the shared state. Only after that is the dialog flag set back to
        // false.
        Button(
            onClick = {
                historyManager.clearAll()
                refreshHistory(historyManager, downloadManagerHelper, historyItems)
                showClearHistoryDialog.value = false
            },
            colors = ButtonDefaults.buttonColors(containerColor = LanmerenRed),
        ) {}
    }
}
