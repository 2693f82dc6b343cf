/*
 * Renders one episode row of a lazy list. For the episode at the given index, it derives saved
 * watch progress, download state and a thumbnail from shared state holders, then builds play and
 * download callbacks and hands everything to EpisodeItemCard. The callbacks are remembered and
 * rebuilt only when their inputs change.
 */
package com.lanmeren.app.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.lanmeren.app.data.download.DownloadItem
import com.lanmeren.app.data.download.DownloadStatus
import com.lanmeren.app.data.history.WatchHistoryItem
import com.lanmeren.app.data.model.DetailResponse
import com.lanmeren.app.data.model.EpisodeInfo
import com.lanmeren.app.data.model.MovieItem
import java.io.File

/**
 * Holds the episode list, the movie and state holders. The holders are read through value or
 * intValue during composition, so each row follows their current contents.
 */
class EpisodeItemContent(
    private val items: List<EpisodeInfo>,
    private val movie: MovieItem,
    private val context: Context,
    private val onPlayClick: (subjectId: String, slug: String, season: Int, episode: Int) -> Unit,
    private val savedProgress: MutableState<WatchHistoryItem?>,
    private val selectedSeason: MutableIntState,
    private val allDownloads: State<List<DownloadItem>>,
    private val detail: MutableState<DetailResponse?>,
    private val targetDownloadSeason: MutableIntState,
    private val targetDownloadEpisode: MutableIntState,
    private val targetDownloadEpTitle: MutableState<String>,
    private val showDownloadSheet: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
          // Throws if index is outside items.
          val ep = items[index]
          val epProg = savedProgress.value
          // Progress is shown only when the saved entry matches both the selected season and this
          // episode; for example, saved season 2 episode 3 with season 1 selected yields null.
          val epProgressData = if (epProg != null && epProg.season == selectedSeason.intValue && savedProgress.value?.episode == ep.ep)
            savedProgress.value else null
          
          // Finds the first download for this movie, season and episode, or null when none exists.
          val dl = allDownloads.value.find { 
            it.subjectId == movie.actualId && it.season == selectedSeason.intValue && it.episode == ep.ep
          }
          // A completed download whose local file is gone counts as not completed.
          val isCompleted = dl?.let { it.status == DownloadStatus.COMPLETED && File(it.localFilePath).exists() } ?: false
          val isDownloading = dl?.status == DownloadStatus.DOWNLOADING
          val progress = dl?.progress ?: 0
          
          val epSeason = selectedSeason.intValue
          // A missing or empty detail cover falls back to the movie poster.
          val thumbnail = detail.value?.displayCover?.takeIf { it.isNotEmpty() }
            ?: movie.displayPoster
          
          // The state holders are passed but not compared; the action is rebuilt only when the
          // listed values change.
          val onPlay = remember(movie, isCompleted, context, dl, ep, onPlayClick) {
            EpisodePlayAction(
              movie,
              isCompleted,
              context,
              dl,
              ep,
              onPlayClick,
              detail,
              selectedSeason
            )
          }

          // The download action ignores movie and onPlayClick, so changes to those keep the cached
          // instance.
          val onDownload = remember(isCompleted, context, ep, dl) {
            EpisodeDownloadAction(
              isCompleted,
              context,
              ep,
              dl,
              selectedSeason,
              targetDownloadSeason,
              targetDownloadEpisode,
              targetDownloadEpTitle,
              showDownloadSheet
            )
          }

          EpisodeItemCard(
            ep,
            epSeason,
            thumbnail,
            epProgressData,
            isCompleted,
            isDownloading,
            progress,
            onPlay,
            onDownload
          )
    }
}
