/*
 * Shows a paged list of catalog sections. State is seeded from the repository's cached directory,
 * page 1 is fetched when nothing is shown, and more pages are appended as the user scrolls near
 * the end. MarvelScreen owns every state holder and passes them to loadData and loadMoreSections.
 * These launch in the screen's coroutine scope and write results back, which triggers
 * recomposition. Both drop sections that have no items.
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanmeren.app.data.model.CatalogResponse
import com.lanmeren.app.data.model.CatalogSection
import com.lanmeren.app.data.model.MovieItem
import com.lanmeren.app.data.repository.MovieRepository
import com.lanmeren.app.data.repository.loadMarvelDirectory
import com.lanmeren.app.ui.components.HeroCarousel
import com.lanmeren.app.ui.components.SectionRow
import com.lanmeren.app.ui.components.UserFriendlyErrorView
import com.lanmeren.app.ui.theme.LanmerenBgBlack
import com.lanmeren.app.ui.theme.LanmerenRedBright
import com.lanmeren.app.util.ErrorSanitizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun MarvelScreen(
    repository: MovieRepository,
    onMovieClick: (MovieItem) -> Unit,
    modifier: Modifier = Modifier
) {
    // Seeding from the cache lets a revisit render at once, and isLoading starts true only when
    // there is no cached catalog.
    val catalog = remember { mutableStateOf(repository.cachedMarvelDirectory) }
    val loadedSections = remember {
        mutableStateOf(catalog.value?.sections?.filter { it.items.isNotEmpty() }.orEmpty())
    }
    val currentPage = remember { mutableIntStateOf(1) }
    // With no cache, or a cache that gives no hasMore, paging is allowed until a response says
    // otherwise.
    val hasMore = remember { mutableStateOf(catalog.value?.hasMore ?: true) }
    val isLoading = remember { mutableStateOf(catalog.value == null) }
    val isLoadingMore = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Runs once when the screen enters composition. It skips the network when cached sections are
    // non-empty, so cached content is not refreshed here.
    LaunchedEffect(Unit) {
        if (loadedSections.value.isEmpty()) {
            loadData(scope, repository, loadedSections, isLoading, error, catalog, currentPage, hasMore)
        }
    }

    // Recomputed as the layout changes, but readers only see a change when the boolean flips.
    // Example: with 10 items and the last visible index at 8, 8 >= 10 - 2 is true.
    val shouldLoadMore = remember {
        derivedStateOf {
            val lastVisibleItem = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            val totalItems = listState.layoutInfo.totalItemsCount
            hasMore.value && !isLoading.value && !isLoadingMore.value && totalItems > 0 &&
            (lastVisibleItem?.index ?: 0) >= totalItems - 2
        }
    }

    // Keyed on the flag, so it reruns only on a flip. A load sets isLoadingMore, which drops the
    // flag to false. If the list is still near its end afterwards, the flag turns true again and
    // the next page loads.
    LaunchedEffect(shouldLoadMore.value) {
        if (shouldLoadMore.value) {
            loadMoreSections(scope, isLoadingMore, hasMore, repository, currentPage, loadedSections)
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(LanmerenBgBlack),
        contentAlignment = Alignment.TopStart
    ) {
        // The spinner and the error view appear only when no sections are shown. Once content
        // exists, later failures leave it on screen.
        if (isLoading.value && loadedSections.value.isEmpty()) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = LanmerenRedBright
            )
        } else if (error.value != null && loadedSections.value.isEmpty()) {
            UserFriendlyErrorView(
                message = error.value!!,
                onRetry = {
                    loadData(scope, repository, loadedSections, isLoading, error, catalog, currentPage, hasMore, force = true)
                },
                modifier = Modifier.align(Alignment.Center)
            )
        } else if (loadedSections.value.isEmpty() && catalog.value == null) {
            // Nothing loaded and no cached catalog: render nothing
        } else {
            val marvelData = catalog.value
            val loaded = loadedSections.value

            // Banners with a non-blank displayTitle come first, up to six. Otherwise the first six
            // items with a cover or poster are used, with duplicates judged by id, then subjectId,
            // then title.
            val heroMarvel: List<MovieItem> = remember(marvelData, loaded) {
                val banners = marvelData?.banners.orEmpty().filter { !it.displayTitle.isNullOrBlank() }
                if (banners.isNotEmpty()) {
                    banners.take(6)
                } else {
                    loaded.flatMap { it.items }
                        .filter { it.coverUrl != null || it.posterUrl != null }
                        .distinctBy { it.id ?: it.subjectId ?: it.title }
                        .take(6)
                }
            }

            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(bottom = 100.dp)
            ) {
                if (heroMarvel.isNotEmpty()) {
                    item(key = "marvel_hero", contentType = "hero_carousel") {
                        HeroCarousel(
                            items = heroMarvel,
                            headerTitle = "MCU MASTER SPOTLIGHT",
                            onMovieClick = onMovieClick,
                            onPlayClick = onMovieClick
                        )
                    }
                }

                item(key = "marvel_header", contentType = "header") {
                }

                // Section ids are used as keys, and Compose LazyColumn rejects duplicate keys,
                // which is why loadMoreSections filters out ids already present.
                items(loadedSections.value, key = { section -> section.id }, contentType = { "section_row" }) { section ->
                    SectionRow(
                        section = section,
                        onMovieClick = onMovieClick
                    )
                }

                if (isLoadingMore.value) {
                    item(key = "loading_more", contentType = "loading_indicator") {
                    }
                }
            }
        }
    }
}

private fun loadData(
    scope: CoroutineScope,
    repository: MovieRepository,
    loadedSections: MutableState<List<CatalogSection>>,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    catalog: MutableState<CatalogResponse?>,
    currentPage: MutableIntState,
    hasMore: MutableState<Boolean>,
    force: Boolean = false
) {
    // Resets to page 1. The spinner is raised only when nothing is shown, so a retry over content
    // stays silent.
    scope.launch {
        if (loadedSections.value.isEmpty()) {
            isLoading.value = true
        }
        error.value = null
        // Only the retry button passes force = true.
        repository.loadMarvelDirectory(forceRefresh = force, page = 1, pageSize = 6)
            .onSuccess { response ->
                catalog.value = response
                loadedSections.value = response.sections.filter { it.items.isNotEmpty() }
                currentPage.intValue = 1
                // When hasMore is absent, a full page of six sections counts as more to come. The
                // raw count is used, so 6 sections with 2 empty still give hasMore true.
                hasMore.value = response.hasMore ?: (response.sections.size >= 6)
                isLoading.value = false
            }
            .onFailure { err ->
                if (loadedSections.value.isEmpty()) {
                    error.value = ErrorSanitizer.format(err, "Unable to load Marvel universe. Please check your internet connection.")
                }
                isLoading.value = false
            }
    }
}

private fun loadMoreSections(
    scope: CoroutineScope,
    isLoadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    repository: MovieRepository,
    currentPage: MutableIntState,
    loadedSections: MutableState<List<CatalogSection>>
) {
    // Skips the call while a page is in flight or when paging has ended.
    if (isLoadingMore.value || !hasMore.value) return
    scope.launch {
        isLoadingMore.value = true
        // Built from the last successful page. A failure leaves currentPage unchanged, so the next
        // trigger asks for the same page again.
        val nextPage = currentPage.intValue + 1
        repository.loadMarvelDirectory(forceRefresh = false, page = nextPage, pageSize = 6)
            .onSuccess { response ->
                val nextSections = response.sections.filter { it.items.isNotEmpty() }
                if (nextSections.isNotEmpty()) {
                    val existingIds = loadedSections.value.map { it.id }.toSet()
                    // Example: existing ids {a, b} and next [b, c] append only c. The page still
                    // advances even if every section was a duplicate.
                    val uniqueNext = nextSections.filter { it.id !in existingIds }
                    loadedSections.value = loadedSections.value + uniqueNext
                    currentPage.intValue = nextPage
                    // Like loadData, this fallback counts the raw sections, so an empty one on a
                    // full page doesn't end paging.
                    hasMore.value = response.hasMore ?: (response.sections.size >= 6)
                } else {
                    // A page holding only empty sections ends paging.
                    hasMore.value = false
                }
                isLoadingMore.value = false
            }
            .onFailure {
                // hasMore is left as is, so after a pause the end of the list retries the same
                // page.
                delay(LOAD_MORE_RETRY_DELAY_MS)
                isLoadingMore.value = false
            }
    }
}
