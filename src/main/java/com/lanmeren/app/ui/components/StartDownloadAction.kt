/*
 * Resolves a playable stream for one title or episode, passes it to the download helper, and
 * reports the outcome with a short toast. The function suspends while the repository fetch runs,
 * so it must be called from a coroutine. The onDownloadStarted and onDismiss callbacks run, in
 * that order, only when the helper returns an item.
 */
package com.lanmeren.app.ui.components

import android.content.Context
import android.widget.Toast
import com.lanmeren.app.data.download.DownloadItem
import com.lanmeren.app.data.download.DownloadManagerHelper
import com.lanmeren.app.data.repository.MovieRepository

internal suspend fun startDownloadAction(
    repository: MovieRepository,
    targetSubjectId: String,
    targetDetailPath: String,
    season: Int,
    episode: Int,
    quality: String,
    downloadManagerHelper: DownloadManagerHelper,
    title: String,
    posterUrl: String,
    episodeTitle: String,
    audioLabel: String,
    context: Context,
    onDownloadStarted: (DownloadItem) -> Unit,
    onDismiss: () -> Unit,
) {
    // A failed fetch is not thrown; getOrNull below turns it into null, and the search then finds
    // no sources.
    val streamResult = repository.getStream(
        targetSubjectId,
        targetDetailPath,
        season,
        episode,
    )

    val streamResponse = streamResult.getOrNull()
    // Direct sources are placed before HLS entries, so a direct source wins when both match the
    // requested quality.
    val sources = (streamResponse?.sources ?: emptyList()) + (streamResponse?.hls ?: emptyList())
    val usableSources = sources.filter { it.url.isNotBlank() || !it.playbackUrl.isNullOrBlank() }
    val qualityDigits = quality.filter { it.isDigit() }
    // Matching uses only the digits of the quality label. For example, "1080p" becomes "1080",
    // which matches any source whose resolution or quality text contains it. A label with no
    // digits matches nothing, so the first usable source is taken instead.
    val bestSource = usableSources.firstOrNull {
        val resText = it.resolution?.toString() ?: it.quality
        qualityDigits.isNotEmpty() && qualityDigits in resText
    } ?: usableSources.firstOrNull()

    // A non-blank playUrl is preferred, then url; if neither gives a non-blank link, the
    // unavailable toast is shown.
    val sourceUrl = bestSource?.playUrl?.takeIf { it.isNotBlank() } ?: bestSource?.url
    if (!sourceUrl.isNullOrBlank()) {
        val item = downloadManagerHelper.startDownload(
            subjectId = targetSubjectId,
            detailPath = targetDetailPath,
            title = title,
            posterUrl = posterUrl,
            season = season,
            episode = episode,
            episodeTitle = episodeTitle,
            quality = quality,
            audioTrack = audioLabel,
            downloadUrl = sourceUrl,
            referer = bestSource?.referer,
        )

        // A null item means no download was started; onDismiss is not called in that case.
        if (item != null) {
            Toast.makeText(context, "Download started: $title ($quality • $audioLabel)", Toast.LENGTH_SHORT).show()
            onDownloadStarted(item)
            onDismiss()
        } else {
            Toast.makeText(context, "Failed to start download", Toast.LENGTH_SHORT).show()
        }
    } else {
        Toast.makeText(context, "Stream link unavailable for download", Toast.LENGTH_SHORT).show()
    }
}
