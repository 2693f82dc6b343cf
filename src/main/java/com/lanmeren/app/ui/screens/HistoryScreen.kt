/*
 * Shows a two-tab screen: one tab lists the viewing history, the other lists downloaded videos,
 * and each row leads back to playback through one callback. History comes from WatchHistoryManager
 * as a plain snapshot held in Compose state, so every path that changes history must call
 * refreshHistory afterwards or the list on screen goes stale. Downloads instead come from the
 * helper's downloadsFlow, which recomposes the screen on each emission. The two sources meet in the
 * history tab, where a row with a completed download of the same episode is drawn in the offline
 * style. All dialogs are driven by state flags hoisted into HistoryScreen, and the card
 * composables only raise callbacks.
 */
package com.lanmeren.app.ui.screens

import android.widget.Toast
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DownloadForOffline
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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
import com.lanmeren.app.ui.theme.LanmerenBgBlack
import com.lanmeren.app.ui.theme.LanmerenCard
import com.lanmeren.app.ui.theme.LanmerenRed
import com.lanmeren.app.ui.theme.LanmerenRedBright
import com.lanmeren.app.ui.theme.LanmerenSurface
import com.lanmeren.app.ui.theme.LanmerenSurfaceElevated
import com.lanmeren.app.ui.theme.LanmerenTextMuted
import com.lanmeren.app.ui.theme.LanmerenTextPrimary
import com.lanmeren.app.ui.theme.LanmerenTextSecondary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Root composable of the screen; it owns all UI state here and passes only callbacks down to the
 * cards, so playback for both tabs goes out through onResumePlay as a WatchHistoryItem.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(
    historyManager: WatchHistoryManager,
    onResumePlay: (WatchHistoryItem) -> Unit,
    modifier: Modifier = Modifier
) {
    // Needed both to obtain the download helper and to show toasts from the delete and clear
    // actions.
    val context = LocalContext.current
    // remember keeps the same helper across recompositions, so getInstance is not called again
    // each time the screen redraws.
    val downloadHelper = remember { DownloadManagerHelper.getInstance(context) }
    
    // The starting list is read once and is not observed; removals or clears do not reach this
    // state unless refresh assigns a new list, which is why every history mutation below is
    // followed by refresh.
    val historyItems = remember { mutableStateOf(historyManager.getAllHistory()) }
    // collectAsState subscribes to the flow while the screen is composed, and the by delegate
    // makes downloadedItems read as the current list directly; a new emission recomposes both
    // tabs.
    val downloadedItems by downloadHelper.downloadsFlow.collectAsState()
    // Holds 0 or 1 only; the value doubles as the TabRow index and as the index into the
    // indicator's tab positions, so any other value would fall through the when below and break
    // the indicator lookup.
    val selectedTab = remember { mutableIntStateOf(0) } // 0: History, 1: Downloaded
    // Raised by the top-bar button and lowered by either dialog button or a dismiss, so the
    // clear-history dialog appears only between those two events.
    val showClearHistoryDialog = remember { mutableStateOf(false) }
    // Same pattern as the history flag, for the dialog that deletes every download.
    val showClearDownloadsDialog = remember { mutableStateOf(false) }
    // Null means no single-item dialog; a non-null value both opens that dialog and remembers
    // which download the confirm button will delete.
    val itemToDelete = remember { mutableStateOf<DownloadItem?>(null) }

    // Keyed on Unit, so this runs once when the screen enters composition; it re-reads history and
    // asks the helper to refresh its downloads, covering changes made before the screen appeared.
    LaunchedEffect(Unit) {
        refreshHistory(historyManager, downloadHelper, historyItems)
    }

    // The top bar has an empty title and carries only the clear action for the current tab, and
    // the heading is drawn below in the content column instead.
    Scaffold(
        modifier = modifier,
        containerColor = LanmerenBgBlack,
        topBar = {
            TopAppBar(
                title = {},
                actions = {
                    if (selectedTab.intValue == 0 && historyItems.value.isNotEmpty()) {
                        // Shown only on the history tab when history is not empty; the tap just
                        // raises the flag, and nothing is cleared until the dialog's confirm.
                        IconButton(onClick = { showClearHistoryDialog.value = true }) {
                            Icon(Icons.Filled.DeleteSweep, contentDescription = "Clear History", tint = LanmerenTextMuted)
                        }
                    } else if (selectedTab.intValue == 1 && downloadedItems.isNotEmpty()) {
                        // The else-if means at most one clear action is visible; this one needs
                        // the downloads tab and a non-empty download list, and also only opens a
                        // dialog.
                        IconButton(onClick = { showClearDownloadsDialog.value = true }) {
                            Icon(Icons.Filled.DeleteForever, contentDescription = "Clear Downloads", tint = LanmerenRed)
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = LanmerenBgBlack.copy(alpha = 0.95f),
                    titleContentColor = LanmerenTextPrimary
                )
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // A fixed heading drawn in the content area so it scrolls with neither list; both tabs
            // sit under it.
            Text(
                "History & Downloads",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = Color.White,
                modifier = Modifier.padding(16.dp)
            )

            // The indicator receives the list of tab positions as it and indexes it with the
            // selected tab, so the selected value must be a valid index; the 28dp horizontal
            // padding shortens the bar on both sides of the tab.
            TabRow(
                selectedTabIndex = selectedTab.intValue,
                containerColor = Color.Transparent,
                contentColor = Color.White,
                indicator = {
                    TabRowDefaults.SecondaryIndicator(
                        Modifier
                            .tabIndicatorOffset(it[selectedTab.intValue])
                            .padding(horizontal = 28.dp)
                            .clip(RoundedCornerShape(3.dp)),
                        color = LanmerenRed
                    )
                }
            ) {
                // Selecting tab 0 sets the shared index; the label turns bold only while this tab
                // is the selected one.
                Tab(
                    selected = selectedTab.intValue == 0,
                    onClick = { selectedTab.intValue = 0 },
                    text = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.History, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(8.dp))
                            Text("Watch History", fontWeight = if (selectedTab.intValue == 0) FontWeight.Bold else FontWeight.Medium, fontSize = 14.sp)
                        }
                    },
                    selectedContentColor = Color.White,
                    unselectedContentColor = LanmerenTextMuted
                )
                // Mirrors tab 0 for index 1, using the same bold-when-selected rule.
                Tab(
                    selected = selectedTab.intValue == 1,
                    onClick = { selectedTab.intValue = 1 },
                    text = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.Done, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(8.dp))
                            Text("Downloaded", fontWeight = if (selectedTab.intValue == 1) FontWeight.Bold else FontWeight.Medium, fontSize = 14.sp)
                        }
                    },
                    selectedContentColor = Color.White,
                    unselectedContentColor = LanmerenTextMuted
                )
            }

            // Each branch shows either an empty-state message or a lazy list, deciding by the same
            // emptiness check the top bar uses for its clear action.
            when (selectedTab.intValue) {
                0 -> {
                    // WATCH HISTORY TAB
                    if (historyItems.value.isEmpty()) {
                        // Empty-state view for history, shown centered in the leftover space with
                        // 32dp padding.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(32.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center
                            ) {
                                Icon(
                                    imageVector = Icons.Filled.History,
                                    contentDescription = null,
                                    tint = LanmerenTextMuted,
                                    modifier = Modifier.size(64.dp)
                                )
                                Spacer(Modifier.height(16.dp))
                                Text(
                                    "No watch history found",
                                    color = LanmerenTextSecondary,
                                    fontWeight = FontWeight.Medium,
                                    fontSize = 16.sp
                                )
                                Spacer(Modifier.height(8.dp))
                                Text(
                                    "Watching movies or TV episodes will automatically track browsing position and resume points here.",
                                    color = LanmerenTextMuted,
                                    textAlign = TextAlign.Center,
                                    fontSize = 14.sp
                                )
                            }
                        }
                    } else {
                        // Rows are 10dp apart, and the 32dp bottom content padding keeps the last
                        // card clear of the screen edge when scrolled to the end.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(horizontal = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            contentPadding = PaddingValues(bottom = 32.dp)
                        ) {
                            // Keys are subject, season and episode, which the manager keeps
                            // unique, so rows keep their identity when another row is removed.
                            // find returns the first completed download of the same episode, or
                            // null, and it scans the whole download list once for every history
                            // row that is composed.
                            items(historyItems.value, key = { "${it.subjectId}_${it.season}_${it.episode}" }) { item ->
                                val matchingDownload = downloadedItems.find { it.subjectId == item.subjectId && it.season == item.season && it.episode == item.episode && it.status == DownloadStatus.COMPLETED }
                                // Both the card tap and the offline play button go to the same
                                // onResumePlay(item). Delete acts at once with no confirmation,
                                // then refreshes, because historyItems would otherwise still show
                                // the removed row.
                                HistoryCardItem(
                                    item = item,
                                    downloadItem = matchingDownload,
                                    onResumeClick = { onResumePlay(item) },
                                    onWatchOfflineClick = { onResumePlay(item) },
                                    onDeleteClick = {
                                        historyManager.remove(item.subjectId, item.season, item.episode)
                                        refreshHistory(historyManager, downloadHelper, historyItems)
                                        Toast.makeText(context, "Removed from watch history", Toast.LENGTH_SHORT).show()
                                    }
                                )
                            }
                        }
                    }
                }
                // Branch for the downloads tab, driven only by the flow-backed list, so it updates
                // without refresh when the helper emits.
                1 -> {
                    // DOWNLOADED TAB
                    if (downloadedItems.isEmpty()) {
                        // Empty-state view for downloads, laid out the same way as the history
                        // one.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(32.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center
                            ) {
                                Icon(
                                    imageVector = Icons.Filled.DownloadForOffline,
                                    contentDescription = null,
                                    tint = LanmerenTextMuted,
                                    modifier = Modifier.size(64.dp)
                                )
                                Spacer(Modifier.height(16.dp))
                                Text(
                                    "No downloaded files found",
                                    color = LanmerenTextSecondary,
                                    fontWeight = FontWeight.Medium,
                                    fontSize = 16.sp
                                )
                                Spacer(Modifier.height(8.dp))
                                Text(
                                    "Click the Download button in the player to instantly save MP4 videos to device storage and watch them offline with resume capabilities anytime.",
                                    color = LanmerenTextMuted,
                                    textAlign = TextAlign.Center,
                                    fontSize = 14.sp
                                )
                            }
                        }
                    } else {
                        // Download rows get 12dp spacing, slightly more than history rows, with
                        // the same bottom content padding.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(horizontal = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            contentPadding = PaddingValues(bottom = 32.dp)
                        ) {
                            // Keyed by download id. Play converts the download with
                            // toWatchHistoryItem so one callback serves both tabs. Pause and
                            // resume go straight to the helper with no refresh, leaving updates to
                            // the flow. Delete only stores the item, which opens the confirmation
                            // dialog below.
                            items(downloadedItems, key = { it.id }) { download ->
                                DownloadedCardItem(
                                    item = download,
                                    onPlayOfflineClick = { onResumePlay(download.toWatchHistoryItem()) },
                                    onPauseClick = { downloadHelper.cancelDownload(download.id) },
                                    onResumeClick = { downloadHelper.resumeDownload(download.id) },
                                    onDeleteClick = {
                                        itemToDelete.value = download
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // HISTORY CLEAR DIALOG
    if (showClearHistoryDialog.value) {
        // Confirm clears history, refreshes so the list empties and the top-bar action disappears,
        // then lowers the flag. An outside tap or Cancel only lowers the flag.
        AlertDialog(
            onDismissRequest = { showClearHistoryDialog.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        historyManager.clearAll()
                        refreshHistory(historyManager, downloadHelper, historyItems)
                        showClearHistoryDialog.value = false
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = LanmerenRed)
                ) {
                    Text("Clear All", color = Color.White)
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearHistoryDialog.value = false }) {
                    Text("Cancel", color = LanmerenTextPrimary)
                }
            },
            title = { Text("Clear Watch History") },
            text = { Text("Are you sure you want to delete your entire watch tracker list?", color = LanmerenTextSecondary) },
            shape = RoundedCornerShape(16.dp),
            containerColor = LanmerenSurfaceElevated
        )
    }

    // DOWNLOAD CLEAR DIALOG
    if (showClearDownloadsDialog.value) {
        // Confirm asks the helper to remove every download, refreshes, closes the dialog and shows
        // a toast; the list itself empties when the download flow emits the new state.
        AlertDialog(
            onDismissRequest = { showClearDownloadsDialog.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        downloadHelper.clearAllDownloads()
                        refreshHistory(historyManager, downloadHelper, historyItems)
                        showClearDownloadsDialog.value = false
                        Toast.makeText(context, "All downloads deleted", Toast.LENGTH_SHORT).show()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = LanmerenRed)
                ) {
                    Text("Delete All Files", color = Color.White)
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearDownloadsDialog.value = false }) {
                    Text("Cancel", color = LanmerenTextPrimary)
                }
            },
            title = { Text("Clear Downloads") },
            text = { Text("Are you sure you want to permanently delete all downloaded mp4 files from your device up to free up storage space?", color = LanmerenTextSecondary) },
            shape = RoundedCornerShape(16.dp),
            containerColor = LanmerenSurfaceElevated
        )
    }

    // DELETE INDIVIDUAL DOWNLOAD DIALOG
    itemToDelete.value?.let { itemToDel ->
        AlertDialog(
            onDismissRequest = { itemToDelete.value = null },
            confirmButton = {
                Button(
                    onClick = {
                        downloadHelper.deleteDownload(itemToDel.id)
                        refreshHistory(historyManager, downloadHelper, historyItems)
                        itemToDelete.value = null
                        Toast.makeText(context, "Deleted from downloads", Toast.LENGTH_SHORT).show()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = LanmerenRed)
                ) {
                    // The confirm action above deletes by the id captured in itemToDel, not by
                    // reading the state again, then refreshes and sets itemToDelete to null, which
                    // makes the let skip the dialog on the next recomposition.
                    Text("Delete File", color = Color.White)
                }
            },
            dismissButton = {
                TextButton(onClick = { itemToDelete.value = null }) {
                    Text("Cancel", color = LanmerenTextPrimary)
                }
            },
            title = { Text("Delete Downloaded Video") },
            text = { Text("Delete \"${itemToDel.title}\" (${itemToDel.formattedSize}) from device storage?", color = LanmerenTextSecondary, fontSize = 14.sp) },
            shape = RoundedCornerShape(16.dp),
            containerColor = LanmerenSurfaceElevated
        )
    }
}

/**
 * Shared by every mutation path in HistoryScreen. It assigns a new history list so readers of the
 * state recompose, and asks the helper to refresh downloads; the helper's return value is not
 * used, because the download list shown on screen comes only from downloadsFlow.
 */
internal fun refreshHistory(
    historyManager: WatchHistoryManager,
    downloadHelper: DownloadManagerHelper,
    historyItems: MutableState<List<WatchHistoryItem>>
) {
    // Assigning a new value to the MutableState is what schedules recomposition for the history
    // tab and the top-bar check.
    historyItems.value = historyManager.getAllHistory()
    downloadHelper.refreshAndGetDownloads()
}

/**
 * Draws one history row. A non-null downloadItem switches the card to the offline styling, adds
 * the badge and the "OFFLINE READY" chip, and shows a separate play button. The whole row raises
 * onResumeClick, and a small circle on the right raises onDeleteClick.
 */
@Composable
fun HistoryCardItem(
    item: WatchHistoryItem,
    downloadItem: DownloadItem?,
    onResumeClick: () -> Unit,
    onWatchOfflineClick: () -> Unit,
    onDeleteClick: () -> Unit
) {
    // Keyed on updatedAt, so the string is built again only when the timestamp changes. Date takes
    // epoch milliseconds, and the pattern gives an abbreviated month, the day without a leading
    // zero and a 12-hour time with an AM/PM marker, with no year; both the month name and the
    // marker follow the device locale.
    val timeDateStr = remember(item.updatedAt) {
        val sdf = SimpleDateFormat("MMM d, h:mm a", Locale.getDefault())
        sdf.format(Date(item.updatedAt))
    }

    // Modifier order matters here: clip comes before background, border and clickable, so the
    // fill, outline and ripple all follow the 16dp rounded shape, and padding comes after
    // clickable, so the padded margin is tappable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (downloadItem != null) Color(0xFF10191F) else LanmerenCard)
            .border(0.85.dp, if (downloadItem != null) Color(0xFF00E676).copy(alpha = 0.45f) else Color(0x22FFFFFF), RoundedCornerShape(16.dp))
            .clickable(onClick = onResumeClick)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // LEFT POSTER THUMBNAIL
        Box(
            modifier = Modifier
                .width(96.dp)
                .height(64.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(LanmerenSurface)
        ) {
            // Crop fills the 96 by 64dp box whatever the poster's aspect ratio, cutting off
            // overflow, and crossfade fades the image in once it loads.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(item.posterUrl)
                    .crossfade(true)
                    .build(),
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )

            // A uniform dark layer over the poster, drawn before the play circle so the circle and
            // badge sit on top of it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.35f))
            )

            // Play Icon logic
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .align(Alignment.Center)
                    .clip(CircleShape)
                    .background(if (downloadItem != null) Color(0xFF00C853) else Color.Black.copy(alpha = 0.7f)),
                contentAlignment = Alignment.Center
            ) {
                // The circle behind this icon changes color with download presence, but the icon
                // has no click handler of its own, so a tap on it goes to the row's resume action.
                Icon(
                    Icons.Filled.PlayArrow,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(16.dp)
                )
            }

            // Top-left check badge, added only when a matching download exists; it repeats the
            // offline signal of the chip in the text column.
            if (downloadItem != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(4.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color.Black.copy(alpha = 0.85f))
                        .border(0.5.dp, Color(0xFF00E676), RoundedCornerShape(4.dp))
                        .padding(horizontal = 4.dp, vertical = 2.dp)
                ) {
                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = null,
                        tint = Color(0xFF00E676),
                        modifier = Modifier.size(10.dp)
                    )
                }
            }

            // The lambda form reads progressRatio at draw time, and the value is a fraction where
            // 1 fills the bar; for example 0.25 fills a quarter of the thumbnail width. The bar is
            // pinned to the thumbnail's bottom edge.
            LinearProgressIndicator(
                progress = { item.progressRatio },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .align(Alignment.BottomCenter),
                color = if (downloadItem != null) Color(0xFF00E676) else LanmerenRedBright,
                trackColor = Color.White.copy(alpha = 0.2f)
            )
        }

        Spacer(Modifier.width(12.dp))

        // INFO TEXT COLUMN
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The chip is inserted only when a download matched, which pushes the title down by
            // the chip height plus its 4dp bottom padding.
            if (downloadItem != null) {
                Box(
                    modifier = Modifier
                        .padding(bottom = 4.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFF00E676).copy(alpha = 0.16f))
                        .border(0.75.dp, Color(0xFF00E676).copy(alpha = 0.5f), RoundedCornerShape(6.dp))
                        .padding(horizontal = 7.dp, vertical = 2.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier
                                .size(5.dp)
                                .clip(CircleShape)
                                .background(Color(0xFF00E676))
                        )
                        Spacer(Modifier.width(5.dp))
                        Text(
                            text = "OFFLINE READY",
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = Color(0xFF00E676),
                                fontSize = 8.5.sp,
                                fontWeight = FontWeight.Black,
                                letterSpacing = 0.5.sp
                            )
                        )
                    }
                }
            }
            // Limited to one line with an ellipsis so long titles cannot push the action buttons
            // out of the row, which the weight(1f) on this column also protects.
            Text(
                text = item.title,
                style = MaterialTheme.typography.titleMedium.copy(
                    color = LanmerenTextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            Spacer(Modifier.height(3.dp))

            // Sub-title
            Text(
                text = "${item.subtitle} • ${item.formattedRemainingTime}",
                style = MaterialTheme.typography.bodySmall.copy(
                    color = LanmerenRedBright,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium
                )
            )

            Spacer(Modifier.height(4.dp))

            // Shows the remembered last-updated string in muted small text under the subtitle
            // line.
            Text(
                text = timeDateStr,
                style = MaterialTheme.typography.labelSmall.copy(
                    color = LanmerenTextMuted,
                    fontSize = 10.sp
                )
            )
        }

        // CONTROLS AND ACTIONS
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Present only with a matching download; in HistoryScreen it raises the same callback
            // as tapping the row.
            if (downloadItem != null) {
                IconButton(
                    onClick = onWatchOfflineClick,
                    modifier = Modifier.size(34.dp)
                ) {
                    Icon(Icons.Filled.PlayCircle, contentDescription = "Watch Offline", tint = Color(0xFF00C853), modifier = Modifier.size(26.dp))
                }
            }

            // This circle has its own clickable inside the clickable row, so a tap here is
            // consumed by this delete action and does not also resume playback.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(Color(0xFF260507))
                    .border(0.75.dp, LanmerenRedBright.copy(alpha = 0.5f), CircleShape)
                    .clickable(onClick = onDeleteClick),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Filled.Close, contentDescription = "Remove", tint = Color.White, modifier = Modifier.size(13.dp))
            }
        }
    }
}

/**
 * Draws one download row whose layout depends on DownloadStatus: only a completed download makes
 * the card tappable and shows the offline chip, an active one shows a progress ring and pause
 * button, and paused or failed ones show a resume button. The pause and resume callbacks default
 * to empty lambdas so callers may leave them out.
 */
@Composable
fun DownloadedCardItem(
    item: DownloadItem,
    onPlayOfflineClick: () -> Unit,
    onResumeClick: () -> Unit = {},
    onPauseClick: () -> Unit = {},
    onDeleteClick: () -> Unit
) {
    // Keyed on createdAt. The pattern shows month, day and four-digit year without a time, in the
    // device locale, unlike the history card, which shows time and no year.
    val timeDateStr = remember(item.createdAt) {
        val sdf = SimpleDateFormat("MMM d, yyyy", Locale.getDefault())
        sdf.format(Date(item.createdAt))
    }

    // These four flags drive every branch below; a status matching none of them falls into the
    // else cases, giving the error-style overlay, the text "Started" and no pause or resume
    // button.
    val isCompleted = item.status == DownloadStatus.COMPLETED
    val isDownloading = item.status == DownloadStatus.DOWNLOADING
    val isPaused = item.status == DownloadStatus.PAUSED
    val isFailed = item.status == DownloadStatus.FAILED

    // clickable is disabled unless the download is completed, so unfinished rows ignore card taps;
    // clip comes first so the ripple follows the 16dp corners set on the Card's shape.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable(enabled = isCompleted, onClick = onPlayOfflineClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = if (isCompleted) Color(0xFF10191F) else LanmerenCard),
        border = BorderStroke(0.85.dp, if (isCompleted) Color(0xFF00E676).copy(alpha = 0.45f) else Color(0x22FFFFFF))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // POSTER THUMBNAIL
            Box(
                modifier = Modifier
                    .width(110.dp)
                    .height(72.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(LanmerenSurfaceElevated)
            ) {
                // Same poster loading as the history card, in a larger 110 by 72dp box.
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(item.posterUrl)
                        .crossfade(true)
                        .build(),
                    contentDescription = item.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )

                // A darker layer than on the history card, drawn under every status overlay and
                // the quality label.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.45f))
                )

                // Play icon overlay for finished files
                if (isCompleted) {
                    // Play overlay for completed files; it has no handler of its own, so a tap
                    // here goes to the card's clickable and onPlayOfflineClick.
                    Box(
                        modifier = Modifier
                            .size(30.dp)
                            .align(Alignment.Center)
                            .clip(CircleShape)
                            .background(Color(0xFF00C853)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Filled.PlayArrow, contentDescription = "Watch Offline", tint = Color.White, modifier = Modifier.size(18.dp))
                    }
                } else if (isDownloading) {
                    // progress is read as a percentage and turned into a fraction clamped to
                    // 0.05..1, so the ring never looks empty: 2 gives 0.05, 40 gives 0.4, and
                    // anything above 100 gives 1. The lambda is remembered per item value, so it
                    // is rebuilt whenever any field of the item changes.
                    val progressDrawn = remember(item) { { (item.progress / 100f).coerceIn(0.05f, 1f) } }
                    // Drawn only while downloading, centered on the thumbnail in place of the play
                    // circle.
                    CircularProgressIndicator(
                        progress = progressDrawn,
                        modifier = Modifier
                            .size(30.dp)
                            .align(Alignment.Center),
                        color = LanmerenRedBright,
                        strokeWidth = 2.5.dp,
                        trackColor = Color.White.copy(alpha = 0.2f)
                    )
                } else {
                    // Covers paused and every remaining status: paused shows the pause icon, and
                    // anything else, including failed, shows the error icon and color.
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .align(Alignment.Center)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.6f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = if (isPaused) Icons.Filled.Pause else Icons.Filled.ErrorOutline,
                            contentDescription = null,
                            tint = if (isPaused) Color(0xFFFFB300) else Color(0xFFFF5252),
                            modifier = Modifier.size(16.dp)
                        )
                    }
                }
                
                // Show resolution text label
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(4.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color.Black.copy(alpha = 0.8f))
                        .padding(horizontal = 5.dp, vertical = 2.dp)
                ) {
                    // The quality label stays in the top-left corner for every status, drawn last
                    // so it sits above the overlays.
                    Text(
                        item.quality,
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = Color(0xFF00E676),
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            }

            Spacer(Modifier.width(12.dp))

            // TEXT INFO
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The chip is tied to completion, not to download presence as on the history card,
                // so unfinished downloads never show it.
                if (isCompleted) {
                    Box(
                        modifier = Modifier
                            .padding(bottom = 4.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color(0xFF00E676).copy(alpha = 0.16f))
                            .border(0.75.dp, Color(0xFF00E676).copy(alpha = 0.5f), RoundedCornerShape(6.dp))
                            .padding(horizontal = 7.dp, vertical = 2.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier
                                    .size(5.dp)
                                    .clip(CircleShape)
                                    .background(Color(0xFF00E676))
                            )
                            Spacer(Modifier.width(5.dp))
                            Text(
                                text = "OFFLINE READY",
                                style = MaterialTheme.typography.labelSmall.copy(
                                    color = Color(0xFF00E676),
                                    fontSize = 8.5.sp,
                                    fontWeight = FontWeight.Black,
                                    letterSpacing = 0.5.sp
                                )
                            )
                        }
                    }
                }
                Text(
                    text = item.title,
                    style = MaterialTheme.typography.titleMedium.copy(
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                Spacer(Modifier.height(2.dp))

                Text(
                    text = item.subtitle,
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = LanmerenRedBright,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Medium
                    )
                )

                Spacer(Modifier.height(3.dp))

                // STORAGE SIZE
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Size text is always shown; the audio label follows it on the same line only
                    // when it passes the check below.
                    Text(
                        text = item.formattedSize,
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = Color(0xFFB0BEC5),
                            fontSize = 10.5.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                    // The audio track is hidden when blank or exactly "Default"; the comparison is
                    // case-sensitive, so "default" would still be shown.
                    if (item.audioTrack.isNotBlank() && item.audioTrack != "Default") {
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "• ${item.audioTrack}",
                            style = MaterialTheme.typography.labelSmall.copy(color = Color(0xFF29B6F6), fontSize = 10.sp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                // The status line appears only for unfinished downloads, since completed ones
                // already carry the chip.
                if (!isCompleted) {
                    Spacer(Modifier.height(3.dp))
                    // Example: DOWNLOADING at progress 42 with speed "1.2 MB/s" gives "42% • 1.2
                    // MB/s", and a blank speed gives "42% • Downloading…". Paused at 42 gives
                    // "Paused (42%) • Tap to resume".
                    val statusText = when {
                        isDownloading -> "${item.progress}% • ${item.downloadSpeed.ifBlank { "Downloading…" }}"
                        isPaused -> "Paused (${item.progress}%) • Tap to resume"
                        isFailed -> "Download Failed • Tap retry"
                        else -> "Started"
                    }
                    // Colors follow the same status order as the text, so each label and its color
                    // always come from the same branch.
                    val statusColor = when {
                        isDownloading -> Color(0xFF00E676)
                        isPaused -> Color(0xFFFFB300)
                        isFailed -> Color(0xFFFF5252)
                        else -> LanmerenRedBright
                    }
                    Text(
                        text = statusText,
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = statusColor,
                            fontSize = 10.5.sp,
                            fontWeight = FontWeight.Bold
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            // ACTIONS
            if (isDownloading) {
                // Pause is offered only while downloading; in HistoryScreen it calls the helper's
                // cancelDownload, which pauses, with this id.
                IconButton(onClick = onPauseClick, modifier = Modifier.size(34.dp)) {
                    Icon(Icons.Filled.PauseCircle, contentDescription = "Pause", tint = Color(0xFFFFB300), modifier = Modifier.size(26.dp))
                }
            } else if (isPaused || isFailed) {
                // Paused and failed rows share the one resume callback, which HistoryScreen wires
                // to resumeDownload for both cases.
                IconButton(onClick = onResumeClick, modifier = Modifier.size(34.dp)) {
                    Icon(Icons.Filled.PlayCircle, contentDescription = "Resume", tint = Color(0xFF00E676), modifier = Modifier.size(26.dp))
                }
            }

            // Delete is shown for every status; in HistoryScreen this only sets itemToDelete, and
            // the file is removed after the dialog's confirm.
            IconButton(onClick = onDeleteClick, modifier = Modifier.size(34.dp)) {
                Icon(Icons.Filled.DeleteOutline, contentDescription = "Remove", tint = Color(0xFFFF9EA5), modifier = Modifier.size(22.dp))
            }
        }
    }
}

/** The download as a history entry of the same episode, with no saved position. */
internal fun DownloadItem.toWatchHistoryItem(): WatchHistoryItem = WatchHistoryItem(
    subjectId = subjectId,
    detailPath = detailPath,
    title = title,
    posterUrl = posterUrl,
    season = season,
    episode = episode,
    isShortTv = isShortTv,
)
