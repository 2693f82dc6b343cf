/*
 * Supplies the detail screen's lazy-list content as an object rather than a lambda. It holds every
 * captured value as a constructor field and forwards them, with the receiving LazyListScope, to
 * detailScreenLazyList. Because it implements Function1<LazyListScope, Unit>, it fits wherever a
 * LazyListScope.() -> Unit builder is expected. The states are the caller's own instances, so
 * writes made through them reach the caller.
 * detailScreenLazyList, below, builds the list: the hero, the title block with its metadata, Watch
 * and Save buttons and storyline (DetailContentItem), the cast row (CastItemContent), the season
 * chips of a series and its episode rows (EpisodeItemContent).
 */
package com.lanmeren.app.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanmeren.app.data.download.DownloadItem
import com.lanmeren.app.data.download.DownloadManagerHelper
import com.lanmeren.app.data.history.WatchHistoryItem
import com.lanmeren.app.data.model.DetailResponse
import com.lanmeren.app.data.model.MovieItem
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmeren.app.ui.theme.LanmerenRedBright
import com.lanmeren.app.ui.theme.LanmerenSurfaceElevated
import com.lanmeren.app.ui.theme.LanmerenTextPrimary

class DetailScreenListContent(
    private val isSeries: Boolean,
    private val item: MovieItem,
    private val onBackClick: () -> Unit,
    private val detail: MutableState<DetailResponse?>,
    private val allDownloads: State<List<DownloadItem>>,
    private val selectedSeason: MutableIntState,
    private val savedProgress: MutableState<WatchHistoryItem?>,
    private val context: Context,
    private val onPlay: (subjectId: String, slug: String, season: Int, episode: Int) -> Unit,
    private val downloadHelper: DownloadManagerHelper,
    private val targetDownloadSeason: MutableIntState,
    private val targetDownloadEpisode: MutableIntState,
    private val showDownloadSheet: MutableState<Boolean>,
    private val isOverviewExpanded: MutableState<Boolean>,
    private val targetDownloadEpTitle: MutableState<String>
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
            allDownloads,
            selectedSeason,
            savedProgress,
            context,
            onPlay,
            downloadHelper,
            targetDownloadSeason,
            targetDownloadEpisode,
            showDownloadSheet,
            isOverviewExpanded,
            targetDownloadEpTitle,
            listScope
        )
    }
}

/**
 * A season chip selects its season, which swaps the episode rows; the rows come from the detail's
 * flat episode list when it has one, otherwise from the selected season.
 */
internal fun detailScreenLazyList(
    isSeries: Boolean,
    movie: MovieItem,
    onBackClick: () -> Unit,
    detail: MutableState<DetailResponse?>,
    allDownloads: State<List<DownloadItem>>,
    selectedSeason: MutableIntState,
    savedProgress: MutableState<WatchHistoryItem?>,
    context: Context,
    onPlayClick: (subjectId: String, slug: String, season: Int, episode: Int) -> Unit,
    downloadHelper: DownloadManagerHelper,
    targetDownloadSeason: MutableIntState,
    targetDownloadEpisode: MutableIntState,
    showDownloadSheet: MutableState<Boolean>,
    isOverviewExpanded: MutableState<Boolean>,
    targetDownloadEpTitle: MutableState<String>,
    listScope: LazyListScope
) {
    listScope.item { DetailHeroSection(movie, onBackClick, detail) }
    listScope.item {
        DetailContentItem(
            movie, isSeries, detail.value, savedProgress.value, selectedSeason.intValue, allDownloads.value,
            context, onPlayClick, downloadHelper, targetDownloadSeason, targetDownloadEpisode,
            targetDownloadEpTitle, showDownloadSheet, isOverviewExpanded
        )
    }

    val cast = detail.value?.cast.orEmpty()
    if (cast.isNotEmpty()) {
        listScope.item {
            Column(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
                Text(
                    "Cast",
                    modifier = Modifier.padding(horizontal = 20.dp),
                    style = MaterialTheme.typography.titleMedium.copy(color = LanmerenTextPrimary, fontWeight = FontWeight.Bold)
                )
                Spacer(Modifier.height(8.dp))
                val castItem = CastItemContent(cast)
                LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    items(cast.size) { index -> castItem(this, index) }
                }
            }
        }
    }

    val seasons = detail.value?.seasons.orEmpty()
    if (isSeries && seasons.size > 1) {
        listScope.item {
            LazyRow(
                modifier = Modifier.padding(vertical = 8.dp),
                contentPadding = PaddingValues(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(seasons.size) { index ->
                    val season = seasons[index]
                    val isSelected = season.se == selectedSeason.intValue
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(if (isSelected) LanmerenRedBright else LanmerenSurfaceElevated)
                            .clickable { selectedSeason.intValue = season.se }
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                    ) {
                        Text("Season ${season.se}", color = Color.White, fontSize = 13.sp, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium)
                    }
                }
            }
        }
    }

    val episodes = detail.value?.episodes
        ?: seasons.firstOrNull { it.se == selectedSeason.intValue }?.episodes
        ?: emptyList()
    if (isSeries && episodes.isNotEmpty()) {
        listScope.item {
            Text(
                "Episodes (${episodes.size})",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                style = MaterialTheme.typography.titleMedium.copy(color = LanmerenTextPrimary, fontWeight = FontWeight.Bold)
            )
        }
        val episodeItem = EpisodeItemContent(
            episodes, movie, context, onPlayClick, savedProgress, selectedSeason, allDownloads, detail,
            targetDownloadSeason, targetDownloadEpisode, targetDownloadEpTitle, showDownloadSheet
        )
        listScope.items(episodes.size, key = { episodes[it].ep }) { index -> episodeItem(this, index) }
    }
}
