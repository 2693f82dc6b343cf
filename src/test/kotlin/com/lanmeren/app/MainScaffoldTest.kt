/*
 * Drives MainActivity on a 700×1000 dp screen against the server StandIn.start brings up once for
 * the class, through tabs, the detail and Live TV overlays, back presses and play requests. Every
 * test reaches the home feed through launchToHome before it acts. Analytics are read from
 * Robolectric's ShadowLog under the FirebaseAnalytics tag, and started activities from the
 * application's shadow, so the asserts check what the app logged and launched. The download helper
 * is reset after each test because the offline test adds a download to it.
 */
package com.lanmeren.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lanmeren.app.data.download.DownloadManagerHelper
import com.lanmeren.app.data.history.WatchHistoryManager
import com.lanmeren.app.testing.StandIn
import com.lanmeren.app.testing.resetDownloadHelper
import com.lanmeren.app.testing.shows
import com.lanmeren.app.testing.waitForText
import com.lanmeren.app.testing.waitFor
import com.lanmeren.app.ui.player.PlayerActivity
import com.lanmeren.app.ui.player.ShortTvPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import stubs.server.StandInServer

/** The main scaffold as MainActivity shows it: tabs, the detail and Live TV overlays, back, analytics and play requests. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w700dp-h1000dp")
class MainScaffoldTest {

    companion object {
        /**
         * Set in startServer; the offline test builds its download URL from its baseUrl.
         */
        lateinit var server: StandInServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StandIn.start()
        }
    }

    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<LanmerenApplication>()

    /**
     * Runs after every test, because DownloadManagerHelper comes from getInstance and the offline
     * test leaves a finished download in it.
     */
    @After
    fun forgetHelper() = resetDownloadHelper()

    /**
     * Each entry is a log message in the form "event <name> {params}", e.g. "event screen_view
     * {screen_name=Tab_HOME}".
     */
    private fun analytics() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    /**
     * Returns the scenario, so callers close it with use once the test ends.
     */
    private fun launchToHome(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { rule.waitForText("TRENDING PREMIERE") }

    /**
     * Back goes through the activity's OnBackPressedDispatcher, the same path the system back key
     * takes; waitForIdle lets the next check see the resulting screen.
     */
    private fun back(scenario: ActivityScenario<MainActivity>) {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /**
     * Reads an intent recorded by the application's shadow when MainActivity starts an activity.
     */
    private fun nextStarted(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun theBottomNavigationSwitchesAllEightTabsAndLogsEachOne() {
        launchToHome().use {
            val tabs = listOf(
                "Movies" to "Top Movies",
                "Anime" to "Top Hindi Dubbed Anime Hits",
                "Marvel" to "Avengers: Earth's Mightiest Heroes",
                "Short TV" to "Korean Mini-Dramas",
                "Series" to "Panchayat (Hindi)",
                "Recents" to "Watch History",
                "Search" to "Search movies, series, anime",
                "Home" to "TRENDING PREMIERE"
            )
            // The tabs are clicked in list order, and the expected screen_view list follows that
            // order: it starts with the HOME view logged at launch and ends with HOME again for
            // the last tab.
            for ((tab, content) in tabs) {
                rule.onAllNodesWithText(tab).onFirst().performClick()
                rule.waitForText(content)
            }
            // Only screen_view events are kept, so the select_content and play_media events other
            // actions log do not disturb the exact-order comparison.
            val screens = analytics().filter { it.startsWith("event screen_view") }
            assertEquals(
                listOf("HOME", "MOVIES", "ANIME", "MARVEL", "SHORT_TV", "SERIES", "HISTORY", "SEARCH", "HOME").map { "event screen_view {screen_name=Tab_$it}" },
                screens
            )
        }
    }

    @Test
    fun backClosesTheDetailThenGoesHomeAndLiveTvOpensFromTheTopBar() {
        launchToHome().use { scenario ->
            rule.onAllNodesWithText("Movies").onFirst().performClick()
            rule.waitForText("Top Movies")
            rule.onAllNodesWithText("Silent Harbor").onFirst().performClick()
            rule.waitForText("A coast guard officer")
            // Opening the detail logs select_content carrying the opened item's id.
            assertTrue(analytics().any { it.startsWith("event select_content") && it.contains("item_id=1648302957716403324") })

            // The first back closes the detail overlay and leaves the Movies tab up; the second
            // back, from a tab other than Home, goes to Home.
            back(scenario)
            rule.waitForText("Top Movies")
            assertTrue(!rule.shows("A coast guard officer"))
            back(scenario)
            rule.waitForText("TRENDING PREMIERE")

            // Live TV opens from the top bar button found by its description, and back closes it,
            // back to Home.
            rule.onNodeWithContentDescription("Live TV").performClick()
            rule.waitForText("Kabaddi Arena")
            back(scenario)
            rule.waitForText("TRENDING PREMIERE")
            assertTrue(!rule.shows("Kabaddi Arena"))
        }
    }

    @Test
    fun playRequestsStartTheMovieOrTheShortTvPlayer() {
        launchToHome().use {
            // The first "Play" on Home starts PlayerActivity directly; season and episode are read
            // with default 0, so a missing extra fails the check for 1.
            rule.onAllNodesWithText("Play").onFirst().performClick()
            val movie = nextStarted()
            assertEquals(PlayerActivity::class.java.name, movie.component!!.className)
            assertEquals("4419027365108273640", movie.getStringExtra(PlayerActivity.EXTRA_SUBJECT_ID))
            assertEquals(1, movie.getIntExtra(PlayerActivity.EXTRA_SEASON, 0))
            assertEquals(1, movie.getIntExtra(PlayerActivity.EXTRA_EPISODE, 0))
            assertTrue(analytics().any { it.startsWith("event play_media") && it.contains("content_type=video") })

            rule.onAllNodesWithText("Short TV").onFirst().performClick()
            rule.waitForText("Korean Mini-Dramas")
            // On Short TV the Play pills come from ShortTvVerticalCard; they start
            // ShortTvPlayerActivity and log play_media with content_type short_tv.
            rule.onAllNodesWithText("Play").onFirst().performClick()
            val short = nextStarted()
            assertEquals(ShortTvPlayerActivity::class.java.name, short.component!!.className)
            assertTrue(analytics().any { it.startsWith("event play_media") && it.contains("content_type=short_tv") })
        }
    }

    @Test
    fun continueWatchingPlaysADownloadedEpisodeOffline() {
        // Setup comes before launch, so a finished download and saved progress for the same id
        // both exist when the home feed loads.
        val helper = DownloadManagerHelper.getInstance(app)
        helper.startDownload(
            "3957102846620381935", "paper-moons-Vb5tC9", "Paper Moons", "",
            downloadUrl = "${server.baseUrl}/media/3957102846620381935/0/0/720.mp4"
        )
        // Polls until the helper returns a record for the same 0, 0 pair the saved progress uses,
        // which it does only once the download has finished.
        waitFor { helper.getDownloadedItem("3957102846620381935", 0, 0) != null }
        // The saved position is 60_000 of 600_000, a tenth in, which puts the item in Continue
        // Watching.
        WatchHistoryManager(app).saveProgress("3957102846620381935", "paper-moons-Vb5tC9", "Paper Moons", "", 0, 0, 60_000, 600_000)

        launchToHome().use {
            rule.waitForText("Continue Watching")
            rule.onAllNodesWithText("Paper Moons").onFirst().performClick()
            val offline = nextStarted()
            assertEquals(PlayerActivity::class.java.name, offline.component!!.className)
            // The player intent carries the local file path from the helper's record for that
            // download.
            assertEquals(helper.getDownloadedItem("3957102846620381935", 0, 0)!!.localFilePath, offline.getStringExtra(PlayerActivity.EXTRA_LOCAL_PATH))
        }
    }
}
