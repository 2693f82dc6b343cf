/*
 * Download callback of an episode row: an episode already saved only reports its size; any other
 * episode is staged as the download sheet's target (the selected season, this episode and its
 * title) before the sheet is opened, so the sheet reads that episode.
 */
package com.lanmeren.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lanmeren.app.data.download.DownloadItem
import com.lanmeren.app.data.model.EpisodeInfo

internal class EpisodeDownloadAction(
    private val isCompleted: Boolean,
    private val context: Context,
    private val ep: EpisodeInfo,
    private val dl: DownloadItem?,
    private val selectedSeason: MutableIntState,
    private val targetDownloadSeason: MutableIntState,
    private val targetDownloadEpisode: MutableIntState,
    private val targetDownloadEpTitle: MutableState<String>,
    private val showDownloadSheet: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        if (isCompleted && dl != null) {
            Toast.makeText(context, "Already downloaded (${dl.formattedSize})", Toast.LENGTH_SHORT).show()
        } else {
            targetDownloadSeason.intValue = selectedSeason.intValue
            targetDownloadEpisode.intValue = ep.ep
            targetDownloadEpTitle.value = ep.displayTitle
            showDownloadSheet.value = true
        }
    }
}
