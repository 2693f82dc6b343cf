/*
 * Drives HomeScreen under Robolectric against the server from StandIn.start(), covering the banner
 * carousel, rows, paging, the config announcement and promo banners, continue watching and the
 * error view. Each test composes a new HomeScreen with a new MovieRepository. Before every test
 * the repository cache is cleared and the server brought back up, so no feed carries over.
 * Scrolling goes through feed(), because a LazyColumn only composes the rows that are scrolled
 * into view.
 */
package com.lanmeren.app.ui.screens

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.lanmeren.app.data.config.AppConfigManager
import com.lanmeren.app.data.history.WatchHistoryItem
import com.lanmeren.app.data.history.WatchHistoryManager
import com.lanmeren.app.data.model.MovieItem
import com.lanmeren.app.data.repository.MovieRepository
import com.lanmeren.app.testing.StandIn
import com.lanmeren.app.testing.awaitStartupConfigFetch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StandInServer

/** HomeScreen against the stand-in server's home and tab-2 operating lists. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    @get:Rule
    val rule = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    companion object {
        // Set once by startServer and shared by every test; some tests set down to make loads
        // fail.
        lateinit var server: StandInServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StandIn.start()
        }
    }

    /**
     * clearCache is called on the class, not an instance, so its cache outlives each repository.
     * Clearing it makes every test load its feed from the server.
     */
    @Before
    fun freshCaches() {
        server.down = false
        MovieRepository.clearCache()
    }

    /**
     * Polls up to 20 s for a node with exactly this text.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The feed's LazyColumn: the only vertically scrolling node. */
    private fun feed() = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))

    /** Wide enough that the pinned short-drama row draws its repeated ids side by side. */
    @Test
    @Config(qualifiers = "w1400dp-h900dp")
    fun heroPlaysAndOpensTitlesRowsOpenDetailAndTheNextPageLoadsNearTheEnd() {
        // Set by the composable's callbacks; null until a tap reaches them.
        var played: MovieItem? = null
        var opened: MovieItem? = null
        rule.setContent { HomeScreen(MovieRepository(), onMovieClick = { opened = it }, onPlayClick = { played = it }) }

        // The first banner of the home list leads the carousel.
        waitForText("Avengers: Endgame (Hindi)")
        rule.onNodeWithText("TRENDING PREMIERE").assertExists()
        rule.onNodeWithText("Play").performClick()
        // Play hands back the first banner's item, identified here by actualId and detailSlug.
        assertEquals("4419027365108273640", played!!.actualId)
        assertEquals("avengers-endgame-hindi-Av4gE9", played!!.detailSlug)
        // Info goes to the movie-click callback with the same title.
        rule.onNodeWithText("Info").performClick()
        assertEquals("4419027365108273640", opened!!.actualId)

        // A card in a row opens that title.
        feed().performScrollToNode(hasText("Trending Now"))
        // [0] because the same title can be shown more than once in the feed.
        rule.onAllNodesWithText("Panchayat (Hindi)")[0].performClick()
        assertEquals("panchayat-hindi-Pc9yT1", opened!!.detailSlug)
        feed().performScrollToNode(hasText("Golden Boy Ki Love Story"))
        rule.onNodeWithText("Tokyo Revenge (Hindi Dub)").assertExists()

        // Page 1 holds the six home rows; the tab-2 rows arrive once the list nears its end.
        feed().performScrollToNode(hasText("After Dark"))
        // performScrollToNode throws while no matching node exists, so runCatching turns it into a
        // poll that succeeds once the tab-2 rows have been added.
        rule.waitUntil(20_000) { runCatching { feed().performScrollToNode(hasText("Latest Releases")) }.isSuccess }
    }

    @Test
    fun configAnnouncementStaysDismissedAndTheBannersOpenLiveTvAndTelegram() {
        // The announcement is switched on at the server only after the startup fetch is done, then
        // fetched again. The wait holds until the config value carries it enabled.
        awaitStartupConfigFetch()
        server.setAnnouncement(true)
        AppConfigManager.fetchLatestConfig()
        rule.waitUntil(20_000) { AppConfigManager.config.value?.announcement?.enabled == true }
        var liveTvOpened = 0
        // Compose state, so setting it from the test adds or removes HomeScreen on the next frame.
        var shown by mutableStateOf(true)
        rule.setContent {
            if (shown) HomeScreen(MovieRepository(), onMovieClick = {}, onPlayClick = {}, onLiveTvClick = { liveTvOpened++ })
        }
        waitForText("New short dramas arrive every Friday!")

        feed().performScrollToNode(hasText("Watch 20+ Live TV Channels"))
        rule.onNodeWithText("Watch 20+ Live TV Channels").performClick()
        // Exactly one call: the banner tap went to onLiveTvClick and nowhere else.
        assertEquals(1, liveTvOpened)
        feed().performScrollToNode(hasText("Join LanmeRen on Telegram"))
        rule.onNodeWithText("Join LanmeRen on Telegram").performClick()
        // The Telegram banner starts an activity whose data is the tg URI, read from Robolectric's
        // record of started activities.
        assertEquals("tg://resolve?domain=example_channel", shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity.dataString)

        feed().performScrollToNode(hasText("New short dramas arrive every Friday!"))
        rule.onNodeWithContentDescription("Dismiss notice").performClick()
        rule.onNodeWithText("New short dramas arrive every Friday!").assertDoesNotExist()

        // A new composition (a return to Home, or a restart) keeps it dismissed.
        shown = false
        // Lets a frame without HomeScreen happen first; setting shown back before that frame would
        // keep the old composition and test nothing.
        rule.waitForIdle()
        shown = true
        waitForText("Avengers: Endgame (Hindi)")
        rule.onNodeWithText("New short dramas arrive every Friday!").assertDoesNotExist()
        // The dismissal is held by AppConfigManager, which is why it outlives the composition.
        assertFalse(AppConfigManager.shouldShowAnnouncement())
    }

    @Test
    fun continueWatchingShowsSavedProgressAndHandsTheItemBack() {
        val manager = WatchHistoryManager(context)
        // Season 2, episode 3 at 60 000 of 1 200 000 ms; the card label S2 • E3 comes from these
        // numbers.
        manager.saveProgress("3390218475610293847", "panchayat-hindi-Pc9yT1", "Panchayat (Hindi)", "", 2, 3, 60_000L, 1_200_000L)
        var resumed: WatchHistoryItem? = null
        rule.setContent { HomeScreen(MovieRepository(), manager, onMovieClick = {}, onPlayClick = {}, onHistoryClick = { resumed = it }) }
        waitForText("Avengers: Endgame (Hindi)")

        feed().performScrollToNode(hasText("Continue Watching"))
        rule.onNodeWithText("S2 • E3").performClick()
        assertEquals("3390218475610293847", resumed!!.subjectId)
        assertEquals(2 to 3, resumed!!.season to resumed!!.episode)
    }

    @Test
    fun serverDownShowsTheErrorViewAndRetryLoadsTheFeed() {
        // Down before composing, so the first load fails and the error view with Retry shows.
        server.down = true
        rule.setContent { HomeScreen(MovieRepository(), onMovieClick = {}, onPlayClick = {}) }
        waitForText("Retry")

        server.down = false
        rule.onNodeWithText("Retry").performClick()
        waitForText("Avengers: Endgame (Hindi)")
    }

    @Test
    @Config(qualifiers = "w1400dp-h900dp")
    fun aNextPageThatFailsIsNotAskedForAgainAtOnce() {
        rule.setContent { HomeScreen(MovieRepository(), onMovieClick = {}, onPlayClick = {}) }
        waitForText("Avengers: Endgame (Hindi)")
        server.down = true
        feed().performScrollToNode(hasText("After Dark"))
        // Counts logged request paths that start with page 2 of trending.
        val pageTwo = { server.requests.count { it.startsWith("/api/v1/trending?page=2") } }
        // Waits for exactly one page-two request. The next line gives a second one 2 s; waitUntil
        // throws on timeout, so runCatching reports failure and assertFalse passes only if no
        // repeat came.
        rule.waitUntil(20_000) { pageTwo() == 1 }
        // The list stays at its end; the failed page waits before it is asked for again.
        assertFalse(runCatching { rule.waitUntil(2_000) { pageTwo() > 1 } }.isSuccess)
    }
}
