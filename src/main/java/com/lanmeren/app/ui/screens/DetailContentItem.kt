/*
 * Renders the top section of a title's detail page inside a lazy list: the title, a row of
 * metadata chips, the Watch and Save buttons, and an expandable storyline. Each displayed value
 * prefers the optional detail response and falls back to the movie item. The matching download
 * entry is found in allDownloads by subject id, season and episode, and that entry drives both
 * buttons' colours, icons, labels and click actions. The download sheet and synopsis expansion are
 * shared with the caller through the MutableState and MutableIntState holders passed in, so this
 * composable writes those holders and the caller reads them.
 */
package com.lanmeren.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.animateContentSize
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmeren.app.data.download.DownloadItem
import com.lanmeren.app.data.download.DownloadManagerHelper
import com.lanmeren.app.data.download.DownloadStatus
import com.lanmeren.app.data.history.WatchHistoryItem
import com.lanmeren.app.data.model.DetailResponse
import com.lanmeren.app.data.model.MovieItem
import com.lanmeren.app.ui.player.PlayerActivity
import com.lanmeren.app.ui.player.ShortTvPlayerActivity
import com.lanmeren.app.ui.theme.LanmerenBorder
import com.lanmeren.app.ui.theme.LanmerenCard
import com.lanmeren.app.ui.theme.LanmerenRatingGold
import com.lanmeren.app.ui.theme.LanmerenRed
import com.lanmeren.app.ui.theme.LanmerenRedBright
import com.lanmeren.app.ui.theme.LanmerenTextMuted
import com.lanmeren.app.ui.theme.LanmerenTextPrimary
import com.lanmeren.app.ui.theme.LanmerenTextSecondary
import java.io.File

/**
 * Has no state of its own: every value it changes goes through the passed-in state holders,
 * dlManager, onPlayClick or context.startActivity, so it can be recomposed freely as downloads or
 * progress change.
 */
@Composable
internal fun LazyItemScope.DetailContentItem(
    movie: MovieItem,
    isSeries: Boolean,
    detail: DetailResponse?,
    savedProgress: WatchHistoryItem?,
    selectedSeason: Int,
    allDownloads: List<DownloadItem>,
    context: Context,
    onPlayClick: (subjectId: String, slug: String, season: Int, episode: Int) -> Unit,
    dlManager: DownloadManagerHelper,
    targetDownloadSeason: MutableIntState,
    targetDownloadEpisode: MutableIntState,
    targetDownloadEpTitle: MutableState<String>,
    showDownloadSheet: MutableState<Boolean>,
    isOverviewExpanded: MutableState<Boolean>
) {
    // The negative vertical offset moves the column 30dp above its laid-out position, so its top
    // overlaps whatever item is drawn before it.
    Column(
        Modifier
            .fillMaxWidth()
            .offset(y = (-30).dp)
            .padding(horizontal = 20.dp),
        verticalArrangement   = Arrangement.Top,
        horizontalAlignment   = Alignment.Start
    ) {
        // Title
        Text(
            text       = detail?.displayTitle ?: movie.displayTitle,
            style      = MaterialTheme.typography.headlineLarge.copy(
                color          = LanmerenTextPrimary,
                fontSize       = 26.sp,
                fontWeight     = FontWeight.Black,
                letterSpacing  = (-0.4).sp,
                lineHeight     = 32.sp
            )
        )

        Spacer(Modifier.height(10.dp))

        // ── Metadata Row ───────────────────────────────────────────────────
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment     = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Rating Chip
            val ratingStr = detail?.rating?.toString()?.takeIf { it.isNotBlank() }
                ?: movie.displayRating
            // The rating is detail.rating as a string, or movie.displayRating when detail, its
            // rating or that string is missing or blank; the chip is hidden when the result is
            // blank or exactly "0".
            if (!ratingStr.isNullOrBlank() && ratingStr != "0") {
                Row(
                    Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(LanmerenCard)
                        .border(0.6.dp, LanmerenRatingGold.copy(alpha = 0.4f), RoundedCornerShape(6.dp))
                        .padding(horizontal = 7.dp, vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Filled.Star, null, Modifier.size(12.dp), tint = LanmerenRatingGold)
                    Spacer(Modifier.width(4.dp))
                    Text(ratingStr, style = MaterialTheme.typography.labelSmall.copy(color = Color.White, fontWeight = FontWeight.Bold))
                }
            }

            // Year Chip
            val yearStr = detail?.releaseDate?.take(4) ?: movie.year
            // take(4) keeps only the leading year of a date such as "2021-06-04", giving "2021";
            // movie.year is used only when detail or its releaseDate is null, so an empty
            // releaseDate yields "" and hides the chip.
            if (!yearStr.isNullOrBlank()) {
                Box(
                    Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(LanmerenCard)
                        .border(0.6.dp, LanmerenBorder, RoundedCornerShape(6.dp))
                        .padding(horizontal = 7.dp, vertical = 3.dp)
                ) {
                    Text(yearStr, style = MaterialTheme.typography.labelSmall.copy(color = LanmerenTextSecondary, fontWeight = FontWeight.SemiBold))
                }
            }

            // Genre Chip
            val genreStr = detail?.genre ?: movie.genre
            if (!genreStr.isNullOrBlank()) {
                // Only the first comma-separated genre is shown, so "Action, Drama" becomes
                // "Action"; split always returns at least one element, so the empty-string
                // fallback is not reached from this call.
                val firstGenre = genreStr.split(",").firstOrNull()?.trim() ?: ""
                Box(
                    Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(LanmerenCard)
                        .border(0.6.dp, LanmerenBorder, RoundedCornerShape(6.dp))
                        .padding(horizontal = 7.dp, vertical = 3.dp)
                ) {
                    Text(firstGenre, style = MaterialTheme.typography.labelSmall.copy(color = LanmerenTextSecondary, fontWeight = FontWeight.SemiBold))
                }
            }

            // 4K UHD Badge
            Box(
                Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(LanmerenRed.copy(alpha = 0.15f))
                    .border(0.6.dp, LanmerenRed.copy(alpha = 0.4f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 7.dp, vertical = 3.dp)
            ) {
                // This badge has no condition and appears for every title.
                Text("4K ULTRA HD", style = MaterialTheme.typography.labelSmall.copy(color = LanmerenRedBright, fontSize = 9.sp, fontWeight = FontWeight.Bold))
            }
        }

        Spacer(Modifier.height(18.dp))

        // ── Action Buttons Row ─────────────────────────────────────────────
        val hasSavedProgress = savedProgress != null
                    && !savedProgress.isFinished
                    && savedProgress.positionMs > 5_000
        // Movies use season 0 and episode 0; series take the saved season, else the selected one,
        // and the saved episode, else 1, each raised to at least 1, so a series with no history
        // and selectedSeason 0 resolves to S1E1. Progress counts as resumable only when it exists,
        // is not finished and is past 5,000 ms.
        val curSeason = if (isSeries) (savedProgress?.season ?: selectedSeason).coerceAtLeast(1) else 0
        val curEpisode = if (isSeries) (savedProgress?.episode ?: 1).coerceAtLeast(1) else 0
        // find returns the first download with the same subject id, season and episode, so only
        // the episode the Watch button targets is considered.
        val movieDownload = allDownloads.find { it.subjectId == movie.actualId && it.season == curSeason && it.episode == curEpisode }
        // A completed entry counts as downloaded only while its file still exists on disk; if the
        // file is gone, Watch streams and Save opens the sheet again.
        val isMovieDownloaded = movieDownload != null && movieDownload.status == DownloadStatus.COMPLETED && File(movieDownload.localFilePath).exists()
        val isMovieDownloading = movieDownload?.status == DownloadStatus.DOWNLOADING
        val isMoviePaused = movieDownload?.status == DownloadStatus.PAUSED

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // A title is treated as short TV if either the detail or the movie reports it, through
            // isShortTv() or subjectType 7.
            val isShort = (detail?.isShortTv == true) || movie.isShortTv || (detail?.subjectType == 7) || movie.subjectType == 7
            // ── Watch Button (Primary) ──────────────────
            Button(
                onClick = {
                    if (isMovieDownloaded) {
                        // movieDownload is non-null in this branch because isMovieDownloaded
                        // requires it; the offline intent goes to the short-TV player or the
                        // regular player depending on isShort, with the same arguments.
                        val localIntent = if (isShort) ShortTvPlayerActivity.createOfflineIntent(
                            context, movieDownload!!.localFilePath, movie.displayTitle, movie.displayPoster,
                            curSeason, curEpisode, movie.actualId, movie.detailSlug
                        ) else PlayerActivity.createOfflineIntent(
                            context, movieDownload!!.localFilePath, movie.displayTitle, movie.displayPoster,
                            curSeason, curEpisode, movie.actualId, movie.detailSlug
                        )
                        context.startActivity(localIntent)
                    } else {
                        if (isShort) {
                            // Short-TV titles that are not downloaded open their own player here
                            // directly instead of going through onPlayClick; the detail's subject
                            // id is preferred over the movie's.
                            val subjectId = detail?.subjectId ?: movie.actualId
                            context.startActivity(ShortTvPlayerActivity.createIntent(context, subjectId, movie.detailSlug, movie.displayTitle, movie.displayPoster, curSeason, curEpisode))
                        } else {
                            val subjectId = detail?.subjectId ?: movie.actualId
                            // All other online playback is handed to the caller with the resolved
                            // season and episode.
                            onPlayClick(subjectId, movie.detailSlug, curSeason, curEpisode)
                        }
                    }
                },
                modifier = Modifier.weight(1f).height(52.dp),
                shape    = RoundedCornerShape(12.dp),
                colors   = ButtonDefaults.buttonColors(
                    containerColor = when {
                        // Colour priority matches the label below: green for a local file, the
                        // bright red for resumable progress, and white with black content
                        // otherwise.
                        isMovieDownloaded -> Color(0xFF00C853)
                        hasSavedProgress  -> LanmerenRedBright
                        else              -> Color.White
                    },
                    contentColor = if (isMovieDownloaded || hasSavedProgress) Color.White else Color.Black
                ),
                elevation = ButtonDefaults.buttonElevation(defaultElevation = 4.dp, pressedElevation = 2.dp)
            ) {
                Icon(if (isMovieDownloaded) Icons.Filled.PlayArrow else if (hasSavedProgress) Icons.Default.PlayArrow else Icons.Default.PlayArrow, null, Modifier.size(20.dp))
                Spacer(Modifier.width(8.dp))
                // Labels follow the same priority as the colours; for a series with no resumable
                // progress at season 2 episode 5, padStart gives "Watch S02E05".
                Text(
                    text       = when {
                        isMovieDownloaded -> "Watch Offline"
                        hasSavedProgress  -> {
                            "Resume - Ep $curEpisode"
                        }
                        else              -> if (isSeries) "Watch S${curSeason.toString().padStart(2,'0')}E${curEpisode.toString().padStart(2,'0')}" else "Watch Now"
                    },
                    style      = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
                )
            }

            Spacer(Modifier.width(10.dp))

            // ── Download Button (Secondary) ─────────────
            OutlinedButton(
                onClick = {
                    if (isMovieDownloaded) Toast.makeText(context, "Already downloaded (${movieDownload!!.formattedSize})", Toast.LENGTH_SHORT).show()
                    else if (isMoviePaused) {
                        // Checks run in order: downloaded shows the stored size, paused calls
                        // resumeDownload, downloading calls cancelDownload, and anything else
                        // opens the sheet; each dlManager call uses the entry's id.
                        dlManager.resumeDownload(movieDownload!!.id); Toast.makeText(context, "Resuming download…", Toast.LENGTH_SHORT).show()
                    } else if (isMovieDownloading) {
                        dlManager.cancelDownload(movieDownload!!.id); Toast.makeText(context, "Download paused", Toast.LENGTH_SHORT).show()
                    } else {
                        // The target season, episode and title are written before
                        // showDownloadSheet is set, so the sheet the caller shows on that flag
                        // already sees the episode this button resolved.
                        targetDownloadSeason.intValue = curSeason; targetDownloadEpisode.intValue = curEpisode
                        targetDownloadEpTitle.value = if (isSeries) "Episode ${curEpisode}" else "Full Movie"
                        showDownloadSheet.value = true
                    }
                },
                modifier = Modifier.height(52.dp),
                shape    = RoundedCornerShape(12.dp),
                colors   = ButtonDefaults.outlinedButtonColors(
                    containerColor = if (isMovieDownloaded) Color(0x1F00E676) else if (isMoviePaused) Color(0x1FFF9800) else Color(0x22FFFFFF),
                    contentColor   = if (isMovieDownloaded) Color(0xFF00E676) else if (isMoviePaused) Color(0xFFFFB300) else Color.White
                ),
                border   = BorderStroke(1.dp, if (isMovieDownloaded || isMovieDownloading) Color(0xFF00E676) else if (isMoviePaused) Color(0xFFFFB300) else Color.White.copy(alpha = 0.2f)),
                contentPadding = PaddingValues(horizontal = 14.dp)
            ) {
                // Icon states: a check mark when saved, a download arrow when paused, a pause
                // symbol while downloading, and the file-download icon when there is no entry.
                Icon(
                    if (isMovieDownloaded) Icons.Filled.CheckCircle else if (isMoviePaused) Icons.Filled.Download else if (isMovieDownloading) Icons.Filled.Pause else Icons.Filled.FileDownload,
                    null, Modifier.size(16.dp), tint = if (isMovieDownloaded) Color(0xFF00E676) else LocalContentColor.current
                )
                Spacer(Modifier.width(5.dp))
                Text(
                    text       = when {
                        isMovieDownloaded -> "Saved"
                        // Paused and downloading entries both show progress, with 0 when no
                        // value is available.
                        isMoviePaused     -> "${movieDownload?.progress ?: 0}%"
                        isMovieDownloading-> "${movieDownload?.progress ?: 0}%"
                        else              -> "Save"
                    },
                    style      = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)
                )
            }
        }

        Spacer(Modifier.height(20.dp))

        // Storyline with Read More/Less
        Text(
            text  = "Storyline",
            style = MaterialTheme.typography.titleMedium.copy(
                color     = LanmerenTextPrimary,
                fontSize  = 16.sp,
                fontWeight = FontWeight.Bold
            )
        )
        Spacer(Modifier.height(6.dp))
        // detail.displayOverview is used whenever it is non-null; otherwise the first non-blank of
        // movie.summary and movie.description is used, and null selects the placeholder text
        // below.
        val synopsis = detail?.displayOverview ?: movie.summary?.takeIf { it.isNotBlank() } ?: movie.description?.takeIf { it.isNotBlank() }
        if (synopsis != null) {
            // The delegated variable reads and writes isOverviewExpanded, so the expanded flag is
            // kept by the caller across recompositions of this item.
            var expanded by isOverviewExpanded
            // Collapsed text is cut at 3 lines with an ellipsis and expanded text allows up to
            // 100; animateContentSize animates the height change, and tapping the text itself also
            // toggles it.
            Text(
                text          = synopsis,
                maxLines      = if (expanded) 100 else 3,
                overflow      = TextOverflow.Ellipsis,
                style         = MaterialTheme.typography.bodyLarge.copy(
                    color         = LanmerenTextSecondary,
                    fontSize      = 13.sp,
                    lineHeight    = 20.sp
                ),
                modifier = Modifier.animateContentSize().clickable { expanded = !expanded }
            )
            // The toggle link appears only for synopses longer than 150 characters; shorter ones
            // can still be toggled by tapping the text.
            if (synopsis.length > 150) {
                Text(
                    text  = if (expanded) "Show less" else "Read more",
                    style = MaterialTheme.typography.bodySmall.copy(color = LanmerenRedBright, fontWeight = FontWeight.Bold),
                    modifier = Modifier.padding(top = 4.dp).clickable { expanded = !expanded }
                )
            }
        } else {
            // Shown when neither the detail nor the movie provides any synopsis.
            Text(
                text  = "Synopsis unavailable.",
                style = MaterialTheme.typography.bodyLarge.copy(
                    color     = LanmerenTextMuted,
                    fontSize  = 13.sp
                )
            )
        }
    }
}
