/*
 * Click callback of an episode row: a completed download of the episode plays from disk in the
 * player of its kind, any other episode goes to the detail screen's play callback with the
 * selected season.
 */
package com.lanmeren.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lanmeren.app.data.download.DownloadItem
import com.lanmeren.app.data.model.DetailResponse
import com.lanmeren.app.data.model.EpisodeInfo
import com.lanmeren.app.data.model.MovieItem
import com.lanmeren.app.ui.player.PlayerActivity
import com.lanmeren.app.ui.player.ShortTvPlayerActivity

internal class EpisodePlayAction(
    private val movie: MovieItem,
    private val isCompleted: Boolean,
    private val context: Context,
    private val dl: DownloadItem?,
    private val ep: EpisodeInfo,
    private val onPlayClick: (subjectId: String, slug: String, season: Int, episode: Int) -> Unit,
    private val detail: MutableState<DetailResponse?>,
    private val selectedSeason: MutableIntState
) : Function0<Unit> {
    override fun invoke() {
        val season = selectedSeason.intValue
        if (isCompleted && dl != null) {
            val isShort = detail.value?.isShortTv == true || movie.isShortTv
            context.startActivity(
                if (isShort) ShortTvPlayerActivity.createOfflineIntent(
                    context, dl.localFilePath, movie.displayTitle, movie.displayPoster,
                    season, ep.ep, movie.actualId, movie.detailSlug
                ) else PlayerActivity.createOfflineIntent(
                    context, dl.localFilePath, movie.displayTitle, movie.displayPoster,
                    season, ep.ep, movie.actualId, movie.detailSlug
                )
            )
        } else {
            // The detail's subject id is preferred over the movie's, as on the Watch button.
            onPlayClick(detail.value?.subjectId ?: movie.actualId, movie.detailSlug, season, ep.ep)
        }
    }
}
