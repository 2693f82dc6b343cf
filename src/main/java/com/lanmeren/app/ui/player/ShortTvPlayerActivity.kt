/*
 * The short-TV player: a drama's episodes as a vertical pager of reels. It is started online on
 * one episode of a drama, or offline for a downloaded episode.
 */
package com.lanmeren.app.ui.player

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity

class ShortTvPlayerActivity : ComponentActivity() {

    companion object {
        const val EXTRA_SUBJECT_ID = "extra_subject_id"
        const val EXTRA_DETAIL_PATH = "extra_detail_path"
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_POSTER_URL = "extra_poster_url"
        const val EXTRA_SEASON = "extra_season"
        const val EXTRA_EPISODE = "extra_episode"
        const val EXTRA_LOCAL_PATH = "extra_local_path"

        fun createIntent(
            context: Context,
            subjectId: String,
            detailPath: String,
            title: String,
            posterUrl: String,
            season: Int,
            episode: Int
        ): Intent = Intent(context, ShortTvPlayerActivity::class.java)
            .putExtra(EXTRA_SUBJECT_ID, subjectId)
            .putExtra(EXTRA_DETAIL_PATH, detailPath)
            .putExtra(EXTRA_TITLE, title)
            .putExtra(EXTRA_POSTER_URL, posterUrl)
            .putExtra(EXTRA_SEASON, season)
            .putExtra(EXTRA_EPISODE, episode)

        /** Plays a downloaded episode. */
        fun createOfflineIntent(
            context: Context,
            localPath: String,
            title: String,
            posterUrl: String = "",
            season: Int = 0,
            episode: Int = 0,
            subjectId: String = "",
            detailPath: String = ""
        ): Intent = createIntent(context, subjectId, detailPath, title, posterUrl, season, episode)
            .putExtra(EXTRA_LOCAL_PATH, localPath)
    }
}
