/*
 * Tests the catalogue tabs and search by composing each screen with a MovieRepository that talks
 * to the server started by StandIn.start(). Tabs switch through a mutable state read in
 * setContent, and request counts on the server show whether a screen fetched anything. Before each
 * test the server is marked up and the repository's class-level cache is cleared, because both
 * outlast a single test. Waits poll the semantics tree with waitUntil, and scrollUntil keeps
 * retrying because a target row may only arrive with a later page.
 */
package com.lanmeren.app.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.lanmeren.app.data.model.MovieItem
import com.lanmeren.app.data.repository.MovieRepository
import com.lanmeren.app.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StandInServer

/** The Movies, Series, Anime, Marvel, Short TV and Search tabs against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class CatalogTabsTest {

    @get:Rule
    val rule = createComposeRule()

    companion object {
        // Started once for the class and shared by every test.
        lateinit var server: StandInServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StandIn.start()
        }
    }

    @Before
    fun freshCaches() {
        // Without this reset, a test that sets down would leave the server failing for the next
        // test, and a cache filled by one test would spare the next its requests.
        server.down = false
        MovieRepository.clearCache()
    }

    /**
     * Polls for up to 20 s for a node whose text equals [text] exactly, since onAllNodesWithText
     * does not match substrings here.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Scrolls the tab's LazyColumn (the only vertically scrolling node) until [text] shows, waiting for pages. */
    private fun scrollUntil(text: String) = rule.waitUntil(20_000) {
        // performScrollToNode throws while the text is not yet in the list, so each failure is
        // caught and the wait polls again until a loaded page adds the row.
        runCatching {
            rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToNode(hasText(text))
        }.isSuccess
    }

    /** The app's own calls, not the posters Coil fetches. */
    private fun apiRequests() = server.requests.count { !it.startsWith("/posters/") }

    /**
     * A large window, so the rows checked and the Marvel spotlight are composed without scrolling
     * the lazy list.
     */
    @Test
    @Config(qualifiers = "w1000dp-h1600dp")
    fun eachCatalogueTabShowsItsRowsAndACardOpensItsTitle() {
        var opened: MovieItem? = null
        // Setting tab recomposes into another screen that uses the same remembered repository.
        var tab by mutableStateOf("movies")
        rule.setContent {
            val repository = remember { MovieRepository() }
            when (tab) {
                "movies" -> MoviesScreen(repository) { opened = it }
                "series" -> SeriesScreen(repository) { opened = it }
                "anime" -> AnimeScreen(repository, onMovieClick = { opened = it })
                else -> MarvelScreen(repository, onMovieClick = { opened = it })
            }
        }
        val expected = listOf(
            Triple("movies", "Top Movies", "Silent Harbor") to "silent-harbor-Hd8sN1",
            Triple("series", "Binge-Worthy Series", "The Family Man") to "the-family-man-Fm3aN7",
            Triple("anime", "Naruto & Shinobi World (Hindi & Sub)", "Naruto Shippuden (Hindi)") to "naruto-shippuden-hindi-Nr8sH3",
            Triple("marvel", "Iron Man & Armor Wars", "Iron Man") to "iron-man-Ir0nM8"
        )
        for ((shown, slug) in expected) {
            tab = shown.first
            waitForText(shown.second)
            // Index 0 is used because a title may show in more than one row. The first card is
            // enough to check the slug passed to the click callback.
            rule.onAllNodesWithText(shown.third)[0].performClick()
            assertEquals(slug, opened!!.detailSlug)
        }
        // Checked on the Marvel tab, the last one set by the loop.
        rule.onNodeWithText("MCU MASTER SPOTLIGHT").assertExists()
    }

    @Test
    fun moviesAndMarvelLoadTheirNextPageNearTheEnd() {
        var tab by mutableStateOf("movies")
        rule.setContent {
            val repository = remember { MovieRepository() }
            if (tab == "movies") MoviesScreen(repository) {} else MarvelScreen(repository, onMovieClick = {})
        }
        // Page 1 of each ends before these rows; they come with page 2.
        waitForText("Top Movies")
        scrollUntil("Hindi Dubbed Picks")
        tab = "marvel"
        waitForText("MCU MASTER SPOTLIGHT")
        scrollUntil("Marvel Cinematic Universe Hits")
    }

    @Test
    fun aReturnToMoviesOrAnimeDrawsTheCachedRowsAtOnceWithoutARequest() {
        var tab by mutableStateOf("movies")
        rule.setContent {
            val repository = remember { MovieRepository() }
            when (tab) {
                "movies" -> MoviesScreen(repository) {}
                "anime" -> AnimeScreen(repository, onMovieClick = {})
            }
        }
        waitForText("Top Movies")
        tab = "anime"
        waitForText("CRUNCHYROLL TOP ANIME")

        // Each tab is left for "none", which matches no branch and so composes nothing, then
        // entered again. The row must exist after a single idle pass with the API count unchanged,
        // which proves it came from the cache.
        for ((shown, row) in listOf("movies" to "Top Movies", "anime" to "CRUNCHYROLL TOP ANIME")) {
            tab = "none"
            rule.waitForIdle()
            val before = apiRequests()
            tab = shown
            rule.waitForIdle()
            rule.onNodeWithText(row).assertExists()
            assertEquals(before, apiRequests())
        }
    }

    @Test
    fun serverDownShowsTheErrorViewAndRetryLoadsTheRows() {
        // The server goes down before the first composition, so the first load fails straight
        // away.
        server.down = true
        rule.setContent { MoviesScreen(MovieRepository()) {} }
        waitForText("Retry")

        server.down = false
        rule.onNodeWithText("Retry").performClick()
        waitForText("Top Movies")
    }

    @Test
    fun aMoviesPageThatFailsIsNotAskedForAgainAtOnce() {
        rule.setContent { MoviesScreen(remember { MovieRepository() }) {} }
        waitForText("Top Movies")
        // The server goes down only after page 1 has loaded, so the request for page 2 that
        // scrolling starts is the one that fails.
        server.down = true
        scrollUntil("Recently Added")
        val pageTwo = { server.requests.count { it.startsWith("/api/v1/movies?page=2") } }
        // Exactly one attempt at page 2 is awaited before the check that no second attempt follows
        // within 2 s.
        rule.waitUntil(20_000) { pageTwo() == 1 }
        // The list stays at its end; the failed page waits before it is asked for again.
        assertFalse(runCatching { rule.waitUntil(2_000) { pageTwo() > 1 } }.isSuccess)
    }

    @Test
    @Config(qualifiers = "w700dp-h1600dp")
    fun shortTvFiltersNarrowTheRowsPlayStartsTheShortPlayerAndInfoOpensDetail() {
        var played: List<String>? = null
        var opened: MovieItem? = null
        rule.setContent {
            ShortTvScreen(
                MovieRepository(),
                onPlayEpisode = { subjectId, detailPath, title, poster -> played = listOf(subjectId, detailPath, title, poster) },
                onContentClick = { opened = it }
            )
        }
        waitForText("🇮🇳 Trending Indian Short TV (Hindi)")
        rule.onAllNodesWithText("Play")[0].performClick()
        // The first Play card is the first Indian drama. Its fourth argument must be the poster
        // URL from the repository's own INDIAN_SHORT_TV_DRAMAS list.
        assertEquals(listOf("6844735587057287416", "raj-tilak-SVN8FpCXC98", "Raj Tilak"), played!!.take(3))
        assertEquals(MovieRepository.INDIAN_SHORT_TV_DRAMAS[0].posterUrl, played!![3])
        rule.onAllNodesWithText("Info")[0].performClick()
        assertEquals("raj-tilak-SVN8FpCXC98", opened!!.detailSlug)

        // The Korean (Hindi) filter replaces the rows: Raj Tilak goes, the Korean titles show, and
        // exactly three Play buttons remain.
        rule.onNodeWithText("Korean (Hindi)").performClick()
        rule.onNodeWithText("K-Drama Mini Series in Hindi").assertExists()
        rule.onNodeWithText("Raj Tilak").assertDoesNotExist()
        rule.onNodeWithText("The Chaebol's Secret Bride").assertExists()
        rule.onNodeWithText("Sweet Revenge (Hindi Dub)").assertExists()
        assertEquals(3, rule.onAllNodesWithText("Play").fetchSemanticsNodes().size)
        rule.onAllNodesWithText("Play")[0].performClick()
        assertEquals(listOf("7629663743987040504", "my-secret-romance-hindi-ko82", "My Secret Romance (Hindi Dub)"), played!!.take(3))
    }

    @Test
    fun searchShowsMatchesOpensATitleClearsAndSaysWhenNothingMatches() {
        var opened: MovieItem? = null
        rule.setContent { SearchScreen(MovieRepository()) { opened = it } }
        val hint = "Find films, series, anime and short dramas by title."
        rule.onNodeWithText(hint).assertExists()

        // The query is typed into the only text field. Matches come back from the server, and
        // unrelated titles such as Panchayat stay out.
        rule.onNode(hasSetTextAction()).performTextInput("Demon Slayer")
        waitForText("Demon Slayer: Infinity Castle")
        rule.onNodeWithText("Demon Slayer: Kimetsu no Yaiba (Hindi)").assertExists()
        rule.onNodeWithText("Panchayat (Hindi)").assertDoesNotExist()
        rule.onNodeWithText("Demon Slayer: Infinity Castle").performClick()
        assertEquals("demon-slayer-infinity-castle-Ic2aS7", opened!!.detailSlug)

        // Clearing brings back the hint and removes the results.
        rule.onNodeWithContentDescription("Clear Search").performClick()
        rule.onNodeWithText(hint).assertExists()
        rule.onNodeWithText("Demon Slayer: Infinity Castle").assertDoesNotExist()

        // A query with no match shows a message that quotes the query.
        rule.onNode(hasSetTextAction()).performTextInput("zzqx")
        waitForText("No results found for \"zzqx\"")
    }
}
