/*
 * The layout the Movies and Series tabs share: a paged list of SectionRow rows from one of the
 * repository's directory loaders. It starts from the loader's cached first page, so a return visit
 * draws at once, loads page 1 when nothing is cached, and appends the next page (sections not yet
 * shown) as the list nears its end. With nothing to show, a failure shows UserFriendlyErrorView,
 * whose Retry reloads page 1 with forceRefresh.
 */
package com.lanmeren.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanmeren.app.data.model.CatalogResponse
import com.lanmeren.app.data.model.MovieItem
import com.lanmeren.app.ui.components.SectionRow
import com.lanmeren.app.ui.components.UserFriendlyErrorView
import com.lanmeren.app.ui.theme.LanmerenBgBlack
import com.lanmeren.app.ui.theme.LanmerenRedBright
import com.lanmeren.app.util.ErrorSanitizer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * [cached] is the loader's cached page 1 (or null); [load] takes (forceRefresh, page) and returns
 * a page of six sections. [errorText] is the fallback message for a failure.
 */
@Composable
internal fun CatalogDirectoryScreen(
    cached: CatalogResponse?,
    load: suspend (forceRefresh: Boolean, page: Int) -> Result<CatalogResponse>,
    errorText: String,
    onContentClick: (MovieItem) -> Unit
) {
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    var sections by remember { mutableStateOf(cached?.sections.orEmpty().filter { it.items.isNotEmpty() }) }
    var currentPage by remember { mutableIntStateOf(1) }
    var hasMore by remember { mutableStateOf(cached?.hasMore ?: true) }
    var isLoading by remember { mutableStateOf(sections.isEmpty()) }
    var isLoadingMore by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun loadData(force: Boolean) {
        scope.launch {
            isLoading = true
            error = null
            load(force, 1)
                .onSuccess { response ->
                    sections = response.sections.filter { it.items.isNotEmpty() }
                    currentPage = 1
                    hasMore = response.hasMore ?: false
                }
                .onFailure { if (sections.isEmpty()) error = ErrorSanitizer.format(it, errorText) }
            isLoading = false
        }
    }

    fun loadMoreSections() {
        if (isLoadingMore || !hasMore) return
        scope.launch {
            isLoadingMore = true
            val nextPage = currentPage + 1
            load(false, nextPage)
                .onSuccess { response ->
                    // Sections already shown are skipped by id, so no LazyColumn key repeats.
                    val existingIds = sections.map { it.id }.toSet()
                    sections = sections + response.sections.filter { it.items.isNotEmpty() && it.id !in existingIds }
                    currentPage = nextPage
                    hasMore = response.hasMore ?: false
                }
                // A failed page is asked for again only after a pause.
                .onFailure { delay(LOAD_MORE_RETRY_DELAY_MS) }
            isLoadingMore = false
        }
    }

    LaunchedEffect(Unit) {
        if (sections.isEmpty()) loadData(false)
    }

    // True once one of the last two items is visible while more pages remain.
    val shouldLoadMore by remember {
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            hasMore && !isLoading && !isLoadingMore && layoutInfo.totalItemsCount > 0 &&
                lastVisibleIndex >= layoutInfo.totalItemsCount - 2
        }
    }
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) loadMoreSections()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LanmerenBgBlack)
    ) {
        when {
            isLoading && sections.isEmpty() -> {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = LanmerenRedBright)
            }
            error != null && sections.isEmpty() -> {
                UserFriendlyErrorView(
                    message = error!!,
                    onRetry = { loadData(true) },
                    modifier = Modifier.align(Alignment.Center)
                )
            }
            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(bottom = 100.dp)
                ) {
                    items(sections, key = { it.id }, contentType = { "section_row" }) { section ->
                        SectionRow(section = section, onMovieClick = onContentClick)
                    }
                    if (isLoadingMore) {
                        item(key = "loading_more", contentType = "loading_indicator") {
                            LoadingMoreIndicator()
                        }
                    }
                }
            }
        }
    }
}
