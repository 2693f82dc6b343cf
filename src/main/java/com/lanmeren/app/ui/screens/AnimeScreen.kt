/*
 * Shows a scrollable anime catalog: a hero carousel, then section rows that start from the
 * repository's cache and grow in pages of six sections as the user nears the end of the list. All
 * state lives in remembered MutableState holders. The composable passes these holders by reference
 * to loadData and loadMoreSections, which update them from coroutines in the composition's scope.
 * loadData fetches page 1 and replaces the list, while loadMoreSections fetches the next page and
 * appends sections it has not seen. The page counter, hasMore and the two loading flags tie both
 * paths together, so pagination stops once the server reports no more pages.
 */
package com.lanmeren.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import com.lanmeren.app.data.repository.loadAnimeDirectory
import com.lanmeren.app.ui.components.HeroCarousel
import com.lanmeren.app.ui.components.SectionRow
import com.lanmeren.app.ui.components.UserFriendlyErrorView
import com.lanmeren.app.ui.theme.LanmerenBgBlack
import com.lanmeren.app.ui.theme.LanmerenRedBright
import com.lanmeren.app.util.ErrorSanitizer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AnimeScreen(
    repository: MovieRepository,
    onMovieClick: (MovieItem) -> Unit,
    modifier: Modifier = Modifier
) {
    // The cache is read only once, on first composition; after that the directory changes only
    // through loadData.
    val directory = remember { mutableStateOf(repository.cachedAnimeDirectory) }
    // Start with the cached sections.
    val sections = remember {
        // Sections with no items are dropped here and in both loaders, so the list never holds an
        // empty row.
        mutableStateOf(directory.value?.sections.orEmpty().filterNot { it.items.isEmpty() })
    }
    // Holds the last page loaded. Cached content also counts as page 1, so the first
    // scroll-triggered request asks for page 2.
    val page = remember { mutableIntStateOf(1) }
    // With nothing cached this starts true, so pagination can begin once the first page arrives.
    val hasMore = remember { mutableStateOf(directory.value?.hasMore ?: true) }
    val isLoading = remember { mutableStateOf(directory.value == null) }
    val isLoadingMore = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Keyed on Unit, so it runs once per entry into composition. When cached sections exist, no
    // request is made here.
    LaunchedEffect(Unit) {
        // Initial load when nothing is cached
        if (sections.value.isEmpty()) {
            loadData(
                scope = scope,
                repository = repository,
                sections = sections,
                isLoading = isLoading,
                error = error,
                directory = directory,
                page = page,
                hasMore = hasMore,
                forceRefresh = false
            )
        }
    }

    // Infinite scroll detection
    val shouldLoadMore = remember {
        // derivedStateOf only reports a change when the boolean flips, so the effect below
        // restarts on transitions rather than on every scroll frame.
        derivedStateOf {
            val totalItemsNumber = listState.layoutInfo.totalItemsCount
            val lastVisibleItemIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            
            // Example: with a hero, a spacer and 8 sections there are 10 items, so loading starts
            // once index 8 is visible. The totalItemsNumber > 0 check matters because an empty
            // layout gives lastVisibleItemIndex 0, and 0 >= -2 would otherwise be true.
            hasMore.value && !isLoading.value && !isLoadingMore.value && 
                    totalItemsNumber > 0 && lastVisibleItemIndex >= (totalItemsNumber - 2)
        }
    }

    // If a page fails while the user stays at the end, isLoadingMore falls back to false and the
    // flag turns true again, so the request is retried.
    LaunchedEffect(shouldLoadMore.value) {
        if (shouldLoadMore.value) {
            loadMoreSections(
                scope = scope,
                isLoadingMore = isLoadingMore,
                hasMore = hasMore,
                repository = repository,
                page = page,
                sections = sections
            )
        }
    }

    val currentDirectory = directory.value
    val currentSections = sections.value
    val currentError = error.value

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(LanmerenBgBlack),
        contentAlignment = Alignment.TopStart
    ) {
        // Only show the full-screen spinner on the true first load while the cache is still empty.
        if (isLoading.value && currentSections.isEmpty()) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = LanmerenRedBright
            )
        } else if (currentError != null && currentSections.isEmpty()) {
            // Retry passes forceRefresh = true to the repository, unlike the initial load.
            UserFriendlyErrorView(
                message = currentError,
                onRetry = {
                    loadData(
                        scope = scope,
                        repository = repository,
                        sections = sections,
                        isLoading = isLoading,
                        error = error,
                        directory = directory,
                        page = page,
                        hasMore = hasMore,
                        forceRefresh = true
                    )
                },
                modifier = Modifier.align(Alignment.Center)
            )
        } else if (currentSections.isNotEmpty() || currentDirectory != null) {
            // Up to six banners that have a title take priority. Otherwise the hero uses up to six
            // section items that have a cover or poster, deduplicated by id, then subjectId, then
            // title.
            val heroAnime = remember(currentDirectory, currentSections) {
                val banners = currentDirectory?.banners
                    ?.filterNot { it.displayTitle.isNullOrBlank() }
                    .orEmpty()

                if (banners.isNotEmpty()) {
                    banners.take(6)
                } else {
                    currentSections
                        .flatMap { section -> section.items }
                        .filterNot { it.coverUrl == null && it.posterUrl == null }
                        .distinctBy { it.id ?: it.subjectId ?: it.title }
                        .take(6)
                }
            }

            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 100.dp)
            ) {
                // Hero carousel uses the banner/fallback list above.
                if (heroAnime.isNotEmpty()) {
                    // Fixed keys keep item identity stable while sections are appended below.
                    item(key = "anime_hero", contentType = "hero_carousel") {
                        HeroCarousel(
                            items = heroAnime,
                            headerTitle = "CRUNCHYROLL TOP ANIME",
                            onMovieClick = onMovieClick,
                            onPlayClick = onMovieClick
                        )
                    }
                }

                // This spacer is always present, so it counts toward totalItemsCount in the scroll
                // check.
                item(key = "header", contentType = "header") {
                    Spacer(modifier = Modifier.height(8.dp))
                }

                // Show all sections
                items(
                    items = sections.value,
                    key = { section -> section.id },
                    contentType = { "section_row" }
                ) { section ->
                    SectionRow(
                        section = section,
                        onMovieClick = onMovieClick
                    )
                }

                // Shown at the bottom while the next page loads
                if (isLoadingMore.value) {
                    // While shown, this item adds one to totalItemsCount.
                    item(key = "loading_more", contentType = "loading_indicator") {
                        Spacer(modifier = Modifier.padding(16.dp))
                    }
                }
            }
        }
    }
}

/**
 * Fetches page 1 of the directory and, on success, replaces the directory, the sections, the page
 * counter and hasMore all together.
 */
private fun loadData(
    scope: CoroutineScope,
    repository: MovieRepository,
    sections: MutableState<List<CatalogSection>>,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    directory: MutableState<CatalogResponse?>,
    page: MutableIntState,
    hasMore: MutableState<Boolean>,
    forceRefresh: Boolean
) {
    scope.launch {
        // The spinner flag is set only when nothing is displayed, and clearing the error removes
        // any error view on screen.
        if (sections.value.isEmpty()) isLoading.value = true
        error.value = null

        repository.loadAnimeDirectory(forceRefresh = forceRefresh, page = 1, pageSize = 6)
            .onSuccess {
                directory.value = it
                // First page replaces the section list.
                sections.value = it.sections.filterNot { section -> section.items.isEmpty() }
                // Resetting to 1 restarts pagination after a refresh.
                page.intValue = 1
                // If the server omits hasMore, a full page counts as "more may follow". For
                // example, 6 sections gives true and 4 gives false. This uses the count before
                // empty sections are filtered out.
                hasMore.value = it.hasMore ?: (it.sections.size >= 6)
                isLoading.value = false
            }
            .onFailure {
                // When content is already shown, the failure is not reported, and the current list
                // stays.
                if (sections.value.isEmpty()) {
                    error.value = ErrorSanitizer.format(it, "Unable to load anime. Please check your internet connection.")
                }
                isLoading.value = false
            }
    }
}

/**
 * Requests page + 1. It appends only non-empty sections whose ids are not yet in the list, then
 * advances the page counter. A page with no non-empty sections ends pagination.
 */
private fun loadMoreSections(
    scope: CoroutineScope,
    isLoadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    repository: MovieRepository,
    page: MutableIntState,
    sections: MutableState<List<CatalogSection>>
) {
    if (isLoadingMore.value || !hasMore.value) return

    scope.launch {
        isLoadingMore.value = true
        // Example: after page 1 has loaded, this requests page 2.
        val nextPage = page.intValue + 1

        repository.loadAnimeDirectory(forceRefresh = false, page = nextPage, pageSize = 6)
            .onSuccess { directory ->
                // Append only sections whose ids are not loaded yet.
                val newSections = directory.sections.filterNot { it.items.isEmpty() }
                if (newSections.isNotEmpty()) {
                    val existing = sections.value.map { it.id }.toSet()
                    // The page still advances even when every returned section is a duplicate.
                    val deduped = newSections.filterNot { it.id in existing }
                    sections.value = sections.value + deduped
                    page.intValue = nextPage
                    // Unlike loadData, this fallback counts sections after empty ones are removed.
                    hasMore.value = directory.hasMore ?: (newSections.size >= 6)
                } else {
                    hasMore.value = false
                }
                isLoadingMore.value = false
            }
            .onFailure {
                // The page and hasMore stay unchanged, so the same page is requested on the next
                // trigger.
                isLoadingMore.value = false
            }
    }
}
