/*
 * Supplies the detail screen's lazy-list content as an object rather than a lambda. It holds every
 * captured value as a constructor field and forwards them, with the receiving LazyListScope, to
 * detailScreenLazyList. Because it implements Function1<LazyListScope, Unit>, it fits wherever a
 * LazyListScope.() -> Unit builder is expected. The states are the caller's own instances, so
 * writes made through them reach the caller.
 */
package com.lanmeren.app.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanmeren.app.data.download.DownloadManagerHelper
import com.lanmeren.app.data.history.WatchHistoryItem
import com.lanmeren.app.data.model.DetailResponse
import com.lanmeren.app.data.model.MovieItem

class DetailScreenLazyListLambda(
    private val isSeries: Boolean,
    private val item: MovieItem,
    private val onBackClick: () -> Unit,
    private val detail: MutableState<DetailResponse?>,
    private val showSeasons: MutableState<Boolean>,
    private val selectedSeason: MutableIntState,
    private val savedProgress: State<WatchHistoryItem?>,
    private val context: Context,
    private val onPlay: (url: String, start: Int, episodeIndex: Int, season: Int) -> Unit,
    private val downloadHelper: DownloadManagerHelper,
    private val selectedEpisode: MutableIntState,
    private val downloadProgress: MutableIntState,
    private val showDialog: MutableState<Boolean>,
    private val showQuality: MutableState<Boolean>,
    private val pendingUrl: MutableState<String?>
) : Function1<LazyListScope, Unit> {
    /**
     * Called with the scope that is building the list.
     */
    override fun invoke(listScope: LazyListScope) {
        // Arguments go in the constructor's order, with the scope added last.
        detailScreenLazyList(
            isSeries,
            item,
            onBackClick,
            detail,
            showSeasons,
            selectedSeason,
            savedProgress,
            context,
            onPlay,
            downloadHelper,
            selectedEpisode,
            downloadProgress,
            showDialog,
            showQuality,
            pendingUrl,
            listScope
        )
    }
}
