/*
 * Renders one episode row of a lazy list. For the episode at the given index, it derives saved
 * watch progress, download state and a thumbnail from shared state holders, then builds play and
 * download callbacks and hands everything to EpisodeItemCard. The callbacks are cached in the
 * composer and rebuilt only when their inputs change. The replace groups opened here must be
 * closed in reverse order of opening.
 */
package com.lanmeren.app.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
    private val onPlayClick: (MovieItem, Int, Int, WatchHistoryItem?) -> Unit,
    private val savedProgressDelegate: MutableState<WatchHistoryItem?>,
    private val selectedSeasonDelegate: MutableIntState,
    private val allDownloadsDelegate: State<List<DownloadItem>>,
    private val detailDelegate: MutableState<DetailResponse?>,
    private val targetDownloadSeasonDelegate: MutableIntState,
    private val targetDownloadEpisodeDelegate: MutableIntState,
    private val targetDownloadEpTitleDelegate: MutableState<String>,
    private val showDownloadSheetDelegate: MutableState<Boolean>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, flags: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var changed = flags
        // Bits 1–2 of flags carry what the caller knows about scope changing; when both are zero
        // the composer is asked, and 0b0100 (changed) or 0b0010 (unchanged) is set.
        if (flags and 0b0110 == 0) changed = changed or if (composer.changed(scope)) 0b0100 else 0b0010
        // Does the same for index in bits 5–6, setting 0b00100000 or 0b00010000.
        if (flags and 0b00110000 == 0) changed = changed or if (composer.changed(index)) 0b00100000 else 0b00010000
        // Skip recomposition when neither the scope nor the index changed
        if (changed and 0b10010011 == 0b10010010 && composer.skipping) {
          composer.skipToGroupEnd()
        } else {
          if (isTraceInProgress()) {
            traceEventStart(-632812321, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
          }
          // Throws if index is outside items.
          val ep = items.get(index)
          composer.startReplaceGroup(-222663127)
          val epProg = savedProgressDelegate.value
          // Progress is shown only when the saved entry matches both the selected season and this
          // episode; for example, saved season 2 episode 3 with season 1 selected yields null.
          val epProgressData = if (epProg != null && epProg.season == selectedSeasonDelegate.intValue && savedProgressDelegate.value?.episode == ep.ep)
            savedProgressDelegate.value else null
          
          // Finds the first download for this movie, season and episode, or null when none exists.
          val dl = allDownloadsDelegate.value.find { 
            it.subjectId == movie.actualId && it.season == selectedSeasonDelegate.intValue && it.episode == ep.ep
          }
          // A completed download whose local file is gone counts as not completed.
          val isCompleted = dl?.let { it.status == DownloadStatus.COMPLETED && File(it.localFilePath).exists() } ?: false
          val isDownloading = dl?.status == DownloadStatus.DOWNLOADING
          val progress = dl?.progress ?: 0
          
          val epSeason = selectedSeasonDelegate.intValue
          // A missing or empty detail cover falls back to the movie poster.
          val thumbnail = detailDelegate.value?.displayCover?.takeIf { it.isNotEmpty() }
            ?: movie.displayPoster
          
          composer.startReplaceGroup(-422787607)
          // Non-short-circuit or makes every changed call run, so the composer's stored comparison
          // values stay in step across compositions.
          val playChanged = composer.changed(movie) or composer.changed(isCompleted) or composer.changedInstance(context) or composer.changedInstance(dl) or composer.changed(ep) or composer.changed(onPlayClick)
          var playRemembered = composer.rememberedValue()
          // Empty means nothing is remembered yet, as on the first composition.
          if (playChanged || playRemembered === Composer.Companion.Empty) {
            // The state holders are passed but not compared; the action is rebuilt only when the
            // listed values change.
            playRemembered = EpisodePlayAction(
              movie,
              isCompleted,
              context,
              dl,
              ep,
              onPlayClick,
              detailDelegate,
              selectedSeasonDelegate
            ) as Function0<Unit>
            composer.updateRememberedValue(playRemembered)
          }
          val onPlay = playRemembered as Function0<Unit>
          composer.endReplaceGroup()

          composer.startReplaceGroup(-422694965)
          // The download action ignores movie and onPlayClick, so changes to those keep the cached
          // instance.
          val downloadChanged = composer.changed(isCompleted) or composer.changedInstance(context) or composer.changed(ep) or composer.changedInstance(dl)
          var downloadRemembered = composer.rememberedValue()
          if (downloadChanged || downloadRemembered === Composer.Companion.Empty) {
            downloadRemembered = EpisodeDownloadAction(
              isCompleted,
              context,
              ep,
              dl,
              selectedSeasonDelegate,
              targetDownloadSeasonDelegate,
              targetDownloadEpisodeDelegate,
              targetDownloadEpTitleDelegate,
              showDownloadSheetDelegate
            ) as Function0<Unit>
            composer.updateRememberedValue(downloadRemembered)
          }
          val onDownload = downloadRemembered as Function0<Unit>
          composer.endReplaceGroup()

          EpisodeItemCard(
            ep,
            epSeason,
            thumbnail,
            epProgressData,
            isCompleted,
            isDownloading,
            progress,
            onPlay,
            onDownload,
            composer,
            0,
            0
          )
          // Closes the group opened before reading the episode; the inner groups are already
          // closed.
          composer.endReplaceGroup()
          if (isTraceInProgress()) {
            traceEventEnd()
          }
         }
    }
}
