/*
 * The Short TV tab. Its short-drama directory comes from MovieRepository.loadShortTvDirectory,
 * starting from the cached directory so a return visit draws at once. A row of ShortTvFilter chips
 * sits on top: with ALL the sections show as ShortTvSectionRow rows, and with any other filter the
 * dramas that match it are gathered from every section and shown two to a row. Play on a card goes
 * straight to the short-TV player through onPlayEpisode; Info hands the item to onContentClick.
 */
package com.lanmeren.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmeren.app.data.model.CatalogResponse
import com.lanmeren.app.data.model.MovieItem
import com.lanmeren.app.data.repository.MovieRepository
import com.lanmeren.app.data.repository.loadShortTvDirectory
import com.lanmeren.app.ui.components.UserFriendlyErrorView
import com.lanmeren.app.ui.theme.LanmerenBgBlack
import com.lanmeren.app.ui.theme.LanmerenBorder
import com.lanmeren.app.ui.theme.LanmerenRed
import com.lanmeren.app.ui.theme.LanmerenRedBright
import com.lanmeren.app.ui.theme.LanmerenSurface
import com.lanmeren.app.ui.theme.LanmerenTextMuted
import com.lanmeren.app.ui.theme.LanmerenTextPrimary
import com.lanmeren.app.util.ErrorSanitizer
import kotlinx.coroutines.launch

@Composable
fun ShortTvScreen(
    repository: MovieRepository,
    onPlayEpisode: (subjectId: String, detailPath: String, title: String, poster: String) -> Unit,
    onContentClick: (MovieItem) -> Unit
) {
    var directory by remember { mutableStateOf(repository.cachedShortTvDirectory) }
    var isLoading by remember { mutableStateOf(directory == null) }
    var error by remember { mutableStateOf<String?>(null) }
    var selectedFilter by remember { mutableStateOf(ShortTvFilter.ALL) }
    val scope = rememberCoroutineScope()

    // Page 1 holds the whole directory; Retry passes forceRefresh = true.
    fun loadData(force: Boolean) {
        scope.launch {
            isLoading = true
            error = null
            repository.loadShortTvDirectory(force, 1)
                .onSuccess { directory = it }
                .onFailure { error = ErrorSanitizer.format(it, "Unable to load short dramas. Please check your connection.") }
            isLoading = false
        }
    }

    LaunchedEffect(Unit) {
        if (directory == null) loadData(false)
    }

    val sections = directory?.sections.orEmpty().filter { it.items.isNotEmpty() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LanmerenBgBlack)
    ) {
        when {
            isLoading && directory == null -> {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = LanmerenRedBright)
            }
            error != null && directory == null -> {
                UserFriendlyErrorView(
                    message = error!!,
                    onRetry = { loadData(true) },
                    modifier = Modifier.align(Alignment.Center)
                )
            }
            else -> {
                // Rows of two matching dramas, rebuilt only when the directory or filter changes.
                val movieRows = remember(directory, selectedFilter) {
                    shortTvFilterMatches(directory, selectedFilter).chunked(2)
                }
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 100.dp)
                ) {
                    item(key = "short_tv_filters", contentType = "filters") {
                        ShortTvFilterBar(selectedFilter) { selectedFilter = it }
                    }
                    if (selectedFilter == ShortTvFilter.ALL) {
                        items(
                            sections.size,
                            key = ShortTvScreenItemKey({ it.id }, sections),
                            contentType = ShortTvScreenItemContentType(ShortTvScreenNullContentType, sections)
                        ) { index ->
                            ShortTvScreenSectionItem(sections, onPlayEpisode, onContentClick, index)
                        }
                    } else {
                        items(
                            movieRows.size,
                            key = ShortTvScreenMovieItemKey({ row -> row.joinToString { it.detailSlug } }, movieRows),
                            contentType = ShortTvScreenMovieItemContentType(ShortTvScreenNullContentType, movieRows)
                        ) { index ->
                            ShortTvScreenMovieRowItem(movieRows, onPlayEpisode, onContentClick, index)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The filter chips in a scrolling row, with the selected filter's subtitle under them.
 */
@Composable
private fun ShortTvFilterBar(selected: ShortTvFilter, onSelect: (ShortTvFilter) -> Unit) {
    Column(modifier = Modifier.padding(top = 12.dp, bottom = 4.dp)) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(ShortTvFilter.entries) { filter ->
                val isSelected = filter == selected
                Text(
                    filter.title,
                    color = LanmerenTextPrimary,
                    fontSize = 12.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                    modifier = Modifier
                        .clip(RoundedCornerShape(18.dp))
                        .background(if (isSelected) LanmerenRed else LanmerenSurface)
                        .border(1.dp, if (isSelected) LanmerenRed else LanmerenBorder, RoundedCornerShape(18.dp))
                        .clickable { onSelect(filter) }
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                )
            }
        }
        Text(
            selected.subtitle,
            color = LanmerenTextMuted,
            fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
        )
    }
}

/**
 * The dramas of every section that match [filter], each once (by detail path), in section order.
 * A drama matches when its title or genre, or the title of a section holding it, names one of the
 * filter's keywords; for example KOREAN takes the "Korean Mini-Dramas" row and any title or genre
 * that says Korean.
 */
private fun shortTvFilterMatches(directory: CatalogResponse?, filter: ShortTvFilter): List<MovieItem> {
    val keywords = when (filter) {
        ShortTvFilter.ALL -> return emptyList()
        ShortTvFilter.INDIAN -> listOf("indian")
        ShortTvFilter.KOREAN -> listOf("korean")
        ShortTvFilter.CHINESE -> listOf("chinese")
        ShortTvFilter.JAPANESE -> listOf("japanese")
        ShortTvFilter.FOREIGN -> listOf("foreign", "global")
        ShortTvFilter.CEO -> listOf("ceo", "billionaire")
        ShortTvFilter.ROMANCE -> listOf("romance", "love")
        ShortTvFilter.REVENGE -> listOf("revenge", "comeback", "thriller")
    }
    fun String?.names() = this != null && keywords.any { contains(it, ignoreCase = true) }
    return directory?.sections.orEmpty()
        .flatMap { section -> section.items.filter { section.title.names() || it.displayTitle.names() || it.genre.names() } }
        .distinctBy { it.detailSlug }
}

/**
 * The (MovieItem) -> Unit form of the screen's onPlayEpisode that section rows give their cards:
 * it plays the item by id, detail path, title and poster.
 */
internal fun shortTvPlayHandler(onPlayEpisode: (String, String, String, String) -> Unit): (MovieItem) -> Unit =
    { movie -> onPlayEpisode(movie.actualId, movie.detailSlug, movie.displayTitle, movie.displayPoster) }

/**
 * A card's Play handler in the filtered rows: plays [movie] through onPlayEpisode.
 */
internal fun shortTvCardPlayHandler(onPlayEpisode: (String, String, String, String) -> Unit, movie: MovieItem): () -> Unit =
    ShortTvSectionPlayClick(shortTvPlayHandler(onPlayEpisode), movie)
