/*
 * Renders the home feed: a spinner, an error view or a lazily paged list of trending sections
 * topped by a hero carousel and optional banners. Trending pages come from MovieRepository,
 * starting from its cached response so a return visit draws at once. loadData fetches or refreshes
 * page 1 and replaces the sections, and loadMoreSections appends later pages. A derived scroll
 * flag drives loadMoreSections, and the remembered Compose state (catalog, loadedSections,
 * currentPage, hasMore and the loading flags) is shared by both loaders and the layout. The file
 * also holds the clickable live TV promo banner and the continue-watching row.
 */
package com.lanmeren.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmeren.app.data.config.AppConfigManager
import com.lanmeren.app.data.history.WatchHistoryItem
import com.lanmeren.app.data.history.WatchHistoryManager
import com.lanmeren.app.data.model.MovieItem
import com.lanmeren.app.data.repository.MovieRepository
import com.lanmeren.app.data.repository.getTrendingResult
import com.lanmeren.app.ui.components.UserFriendlyErrorView
import coil.compose.AsyncImage
import com.lanmeren.app.ui.theme.LanmerenBgBlack
import com.lanmeren.app.ui.theme.LanmerenCard
import com.lanmeren.app.ui.theme.LanmerenRedBright
import com.lanmeren.app.ui.theme.LanmerenTextMuted
import com.lanmeren.app.ui.theme.LanmerenTextPrimary
import com.lanmeren.app.util.ErrorSanitizer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** How long the catalogue screens wait after a failed next page before the list may ask again. */
internal const val LOAD_MORE_RETRY_DELAY_MS = 5_000L

/**
 * Home screen composable that loads trending sections through repository and reports taps through
 * the callbacks. The live TV banner appears only when onLiveTvClick is non-null. All paging state
 * lives in remember blocks, so it survives recomposition but resets when the screen leaves
 * composition.
 */
@Composable
fun HomeScreen(
    repository: MovieRepository,
    manager: WatchHistoryManager = WatchHistoryManager(LocalContext.current),
    onMovieClick: (MovieItem) -> Unit,
    onPlayClick: (MovieItem) -> Unit,
    onHistoryClick: ((WatchHistoryItem) -> Unit)? = null,
    onLiveTvClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Coroutines launched here are cancelled when HomeScreen leaves composition, so a late
    // response cannot write into discarded state.
    val scope = rememberCoroutineScope()
    // RULE: Only initialize state WITHOUT triggering API calls during composition
    // API calls only happen in onClick callbacks (Reload button) or LaunchedEffect (lifecycle)
    var catalog by remember { mutableStateOf(repository.cachedTrending) }
    // Sections with no items are dropped here and in both loaders, so SectionRow never receives an
    // empty row.
    var loadedSections by remember { mutableStateOf(catalog?.sections?.filter { it.items.isNotEmpty() } ?: emptyList()) }
    var currentPage by remember { mutableIntStateOf(1) }
    // With no cache, paging is assumed possible until a response says otherwise.
    var hasMore by remember { mutableStateOf(catalog?.hasMore ?: true) }
    // The spinner shows only when there is no cached catalog to draw.
    var isLoading by remember { mutableStateOf(catalog == null) }
    var isLoadingMore by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    val config by AppConfigManager.config.collectAsState()
    // AnnouncementItem records a dismissal through AppConfigManager, so the banner stays hidden the
    // next time the screen is composed.
    val announcementDismissed = remember { mutableStateOf(!AppConfigManager.shouldShowAnnouncement()) }
    // Read once each time the screen enters composition, so coming back to Home shows the progress
    // saved meanwhile.
    val continueWatching = remember { manager.getContinueWatchingList() }

    // Fetch function with state management
    fun loadData(force: Boolean = false) {
        scope.launch {
            // The spinner is raised only when nothing is on screen, so a forced reload over
            // existing rows keeps them visible.
            if (loadedSections.isEmpty()) isLoading = true
            error = null

            // Fetch first page to get aesthetic Banners and initial sections
            repository.getTrendingResult(force, 1, 6)
                .onSuccess { response ->
                    catalog = response
                    loadedSections = response.sections.filter { it.items.isNotEmpty() }
                    currentPage = 1
                    // When the server omits hasMore, a full page implies more. For example, 6
                    // sections give true and 4 give false.
                    hasMore = response.hasMore ?: (response.sections.size >= 6)
                    isLoading = false
                }
                .onFailure { caught ->
                    if (loadedSections.isEmpty()) {
                        // The error is kept only when there is nothing else to show. A failed
                        // refresh over loaded rows leaves them in place and shows no message.
                        error = ErrorSanitizer.format(caught, "Unable to load trending content. Please check your connection.")
                    }
                    isLoading = false
                }
        }
    }

    // Fetches the next page and appends sections not already shown
    fun loadMoreSections() {
        // This guard stops a second page request while one is running or after paging has ended.
        if (isLoadingMore || !hasMore) return
        scope.launch {
            isLoadingMore = true
            val nextPage = currentPage + 1

            repository.getTrendingResult(false, nextPage, 6)
                .onSuccess { response ->
                    val newSections = response.sections.filter { it.items.isNotEmpty() }
                    if (newSections.isNotEmpty()) {
                        // Sections already shown are skipped by id. For example, with loaded ids
                        // {a, b}, a page of {b, c} appends only c.
                        val existingIds = loadedSections.map { it.id }.toSet()
                        val uniqueNew = newSections.filter { it.id !in existingIds }
                        loadedSections = loadedSections + uniqueNew
                        // The page still advances when every new section was a duplicate, so the
                        // next call requests the page after it.
                        currentPage = nextPage
                        hasMore = response.hasMore ?: (response.sections.size >= 6)
                    } else {
                        // An empty page ends paging for good, because hasMore is only reset by
                        // loadData.
                        hasMore = false
                    }
                    isLoadingMore = false
                }
                .onFailure {
                    // The page is asked for again only after a pause, so a list left near its end
                    // while offline doesn't request it over and over.
                    delay(LOAD_MORE_RETRY_DELAY_MS)
                    isLoadingMore = false
                }
        }
    }

    // Initial load on first composition, skipped when cached sections exist
    LaunchedEffect(Unit) {
        // Runs once per composition lifetime. A cached catalog with non-empty sections skips the
        // network call entirely.
        if (loadedSections.isEmpty()) loadData(false)
    }

    // derivedStateOf avoids recomposing on every scroll frame
    val shouldLoadMore by remember {
        // This reads listState.layoutInfo inside derivedStateOf, so only a change in the resulting
        // Boolean invalidates readers, not each scroll offset.
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            val totalItemsCount = layoutInfo.totalItemsCount
            val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull()
            // Item counts include the hero, announcement and banner items, not just sections. For
            // example, with 10 items in total, the flag turns true once index 8 is visible.
            val lastVisibleItemIndex = lastVisibleItem?.index ?: 0
            
            // Trigger load slightly earlier (last 2 items visible)
            hasMore && !isLoading && !isLoadingMore && totalItemsCount > 0 &&
            lastVisibleItemIndex >= (totalItemsCount - 2)
        }
    }

    // The effect is keyed on the Boolean. While a page loads, isLoadingMore forces the flag to
    // false, and if the list is still near its end afterwards, it flips back to true and fetches
    // the next page.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) {
            loadMoreSections()
        }
    }

    Box(modifier = modifier
        .fillMaxSize()
        .background(LanmerenBgBlack)) {
        // Branch order matters: the spinner and the error view only replace the list while no
        // sections are loaded.
        when {
            isLoading && loadedSections.isEmpty() -> {
                // Spinner on first load
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = LanmerenRedBright)
            }
            error != null && loadedSections.isEmpty() -> {
                UserFriendlyErrorView(
                    message = error!!,
                    onRetry = { loadData(true) },
                    modifier = Modifier.align(Alignment.Center)
                )
            }
            // With no sections, no catalog, no load running and no error, nothing is drawn over
            // the background.
            loadedSections.isEmpty() && catalog == null -> Unit
            else -> {
                // Hero items are recomputed only when catalog or loadedSections change, not on
                // every scroll recomposition.
                val heroItems = remember(catalog, loadedSections) {
                    // Banners need a non-blank displayTitle. They are also screened against
                    // MovieRepository.FAKE_VAAN_IDS, FAKE_VAAN_SLUGS and a lowercase title match
                    // containing both "vaan" and "full movie".
                    val bannerItems = (catalog?.banners ?: emptyList())
                        .filter { !it.displayTitle.isNullOrBlank() }
                        .filterNot { bannerItem ->
                            val lowTitle = (bannerItem.title ?: bannerItem.name ?: "").lowercase()
                            val lowSlug = (bannerItem.slug ?: "").lowercase()
                            bannerItem.actualId in MovieRepository.FAKE_VAAN_IDS ||
                            lowSlug in MovieRepository.FAKE_VAAN_SLUGS ||
                            lowTitle.contains("vaan") && lowTitle.contains("full movie")
                        }
                        .distinctBy { it.actualId.ifBlank { it.displayTitle } }
                        .take(6)

                    // When no banner survives the filters, the hero falls back to section items
                    // that have artwork.
                    if (bannerItems.isNotEmpty()) {
                        bannerItems
                    } else {
                        // Items are taken in section order, so the first 6 valid items across the
                        // rows become the carousel.
                        loadedSections
                            .flatMap { section -> section.items }
                            .filter { movie -> movie.coverUrl != null || movie.posterUrl != null }
                            .filterNot { movie ->
                                val lowTitle = (movie.title ?: movie.name ?: "").lowercase()
                                val lowSlug = (movie.slug ?: "").lowercase()
                                movie.actualId in MovieRepository.FAKE_VAAN_IDS ||
                                lowSlug in MovieRepository.FAKE_VAAN_SLUGS ||
                                lowTitle.contains("vaan") && lowTitle.contains("full movie")
                            }
                            .distinctBy { it.id ?: it.subjectId ?: it.title }
                            .take(6)
                    }
                }

                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(bottom = 100.dp)
                ) {
                    // Homepage hero/banner carousel. Keep the key STABLE so it
                    // is never destroyed/recreated when section rows hydrate.
                    if (heroItems.isNotEmpty()) {
                        // A fixed key keeps the carousel item and its state stable while sections
                        // are appended below.
                        item(key = "hero_carousel", contentType = "hero_carousel") {
                            HeroCarouselItem(heroItems, onPlayClick, onMovieClick)
                        }
                    }

                    val announcement = config?.announcement
                    // The announcement needs config loaded, the enabled flag set and a non-blank
                    // message, and it must not have been dismissed.
                    if (!announcementDismissed.value && announcement != null && announcement.enabled && !announcement.message.isNullOrBlank()) {
                        item(key = "announcement_banner", contentType = "announcement_banner") {
                            AnnouncementItem(announcement, announcementDismissed)
                        }
                    }

                    // The live TV banner is shown only when a handler exists, so it is never drawn
                    // without a tap target.
                    if (onLiveTvClick != null) {
                        item(key = "livetv_home_banner", contentType = "livetv_banner") {
                            LiveTvItem(onLiveTvClick)
                        }
                    }

                    // The community banner is always present, regardless of config.
                    item(key = "telegram_community_banner", contentType = "telegram_banner") {
                        TelegramCommunityBanner()
                    }

                    // Continue watching is shown only with a handler and saved progress to resume.
                    if (onHistoryClick != null && continueWatching.isNotEmpty()) {
                        item(key = "continue_watching", contentType = "continue_watching") {
                            ContinueWatchingRow(continueWatching, onHistoryClick)
                        }
                    }

                    // Section ids are the LazyColumn keys. The id dedupe in loadMoreSections stops
                    // an appended page from adding a key that is already present.
                    items(loadedSections.size, key = SectionKeyProvider({ it.id }, loadedSections), contentType = SectionContentTypeProvider({ "section_row" }, loadedSections)) { index ->
                        SectionItem(loadedSections, index, onMovieClick)
                    }
                    
                    // Loading indicator at the end of the list
                    if (isLoadingMore) {
                        // The footer spinner is added only while a next page is loading and
                        // disappears when that load succeeds or fails.
                        item(key = "loading_more", contentType = "loading_indicator") {
                            LoadingMoreIndicator()
                        }
                    }
                    
                }
            }
        }
    }
}

/**
 * "Watch Live TV" feature banner for the Home screen.
 */
@Composable
internal fun LiveTvHomeBanner(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The background gradient runs from a deep red through a dark purple to near black, left to
    // right.
    val brandGradient = listOf(Color(0xFF26050B), Color(0xFF15091D), Color(0xFF0F111A))
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Brush.horizontalGradient(brandGradient))
            .border(
                1.dp,
                Brush.horizontalGradient(
                    listOf(
                        LanmerenRedBright.copy(alpha = 0.7f),
                        Color(0xFF9C27B0).copy(alpha = 0.4f)
                    )
                ),
                RoundedCornerShape(14.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 13.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f) lets the text column take the leftover width, so the Watch pill keeps its
            // natural size at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The small LIVE TV badge has a solid red fill with its own rounded corners.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(0xFFE50914))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        Text(
                            "🔴 LIVE TV",
                            color = Color.White,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        "FREE STREAMING",
                        color = Color(0xFF00E676),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.5.sp
                    )
                }
                Spacer(modifier = Modifier.height(5.dp))
                Text(
                    "Watch 20+ Live TV Channels",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                // This line is held to one row, so overflow is clipped instead of pushing the card
                // taller.
                Text(
                    "Aaj Tak HD • 9XM • ABP News • Red Bull TV",
                    color = LanmerenTextMuted,
                    fontSize = 11.sp,
                    maxLines = 1
                )
            }
            // The Watch pill is drawn but has no click handler of its own. Taps on it go to the
            // card's clickable.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(LanmerenRedBright)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Watch",
                        color = Color.White,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                        contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = Color.White
                    )
                }
            }
        }
    }
}

/**
 * The "Continue Watching" row: one poster card per unfinished item, newest first; a tap hands the
 * item to [onHistoryClick].
 */
@Composable
private fun ContinueWatchingRow(
    items: List<WatchHistoryItem>,
    onHistoryClick: (WatchHistoryItem) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        Text(
            "Continue Watching",
            color = LanmerenTextPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp)
        )
        LazyRow(
            modifier = Modifier.padding(top = 10.dp),
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            items(items) { item ->
                Column(modifier = Modifier.width(120.dp).clickable { onHistoryClick(item) }) {
                    AsyncImage(
                        model = item.posterUrl,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(2f / 3f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(LanmerenCard)
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(item.title, color = LanmerenTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(item.subtitle, color = LanmerenTextMuted, fontSize = 11.sp, maxLines = 1)
                }
            }
        }
    }
}
