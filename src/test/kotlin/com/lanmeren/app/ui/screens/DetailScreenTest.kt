/*
 * Drives DetailScreen under Robolectric against the server that StandIn.start() brings up once for
 * the class, and checks what each title shows and what its buttons do. Each test composes the
 * screen through show. Its play callback appends [subjectId, slug, season, episode] to plays, so
 * the assertions compare exact play requests. Downloads go through the DownloadManagerHelper
 * singleton and are checked on disk and by toast. The shared server's down flag and the helper are
 * reset around every test, and one test seeds MovieRepository.detailCache for its slug before
 * composing.
 */
package com.lanmeren.app.ui.screens

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lanmeren.app.data.download.DownloadManagerHelper
import com.lanmeren.app.data.download.DownloadStatus
import com.lanmeren.app.data.history.WatchHistoryManager
import com.lanmeren.app.data.model.DetailResponse
import com.lanmeren.app.data.model.EpisodeInfo
import com.lanmeren.app.data.model.MovieItem
import com.lanmeren.app.data.repository.MovieRepository
import com.lanmeren.app.testing.StandIn
import com.lanmeren.app.testing.resetDownloadHelper
import com.lanmeren.app.testing.sampleMedia
import com.lanmeren.app.testing.waitFor
import com.lanmeren.app.ui.player.PlayerActivity
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.server.StandInServer

/** The detail page on the stand-in server's titles: story, cast, seasons, play, download, offline. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class DetailScreenTest {

    companion object {
        /**
         * Set once by startServer and shared by every test in the class; tests set its down flag
         * to take it offline and must set it back.
         */
        lateinit var server: StandInServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StandIn.start()
        }
    }

    // Effects resume on the main thread, as on a device. The default test dispatcher resumes them on
    // the IO thread, whose write can race the sheet window's first composition and be lost.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createComposeRule(StandardTestDispatcher())
    /**
     * The Robolectric application, used for the history store and the download helper, and to read
     * which activities were started.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Each play callback adds one entry, [subjectId, slug, season, episode]; JUnit makes a new
     * instance for each test, so the list starts empty every time.
     */
    private val plays = mutableListOf<List<Any>>()

    /**
     * Runs both before and after each test, so every test starts and ends with the server up and
     * resetDownloadHelper called, even when an earlier test failed before it could restore down.
     */
    @Before
    @After
    fun cleanUp() {
        server.down = false
        resetDownloadHelper()
    }

    /**
     * Composes DetailScreen for a MovieItem built from the id, slug and title; the back callback
     * does nothing and the play callback records into plays.
     */
    private fun show(id: String, path: String, title: String) = rule.setContent {
        DetailScreen(MovieItem(subjectId = id, title = title, slug = path), MovieRepository(), {}, { subjectId, slug, se, ep -> plays += listOf(subjectId, slug, se, ep) })
    }

    /**
     * Polls up to 20 s for any node with the text; with substring true it also matches text inside
     * a longer label.
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun movieShowsItsStoryAndCastAndPlaysFromTheStart() {
        show("1648302957716403324", "silent-harbor-Hd8sN1", "Silent Harbor")
        // The story only shows once the detail has loaded, so this wait also covers the request.
        waitForText("A coast guard officer finds an empty yacht drifting into a fishing town.")
        rule.onNodeWithText("Owen Clarke").assertExists()
        rule.onNodeWithText("Tom Hale").assertExists()
        rule.onNodeWithText("Watch Now").performClick()
        // A movie is played as season 0, episode 0.
        assertEquals(listOf<Any>("1648302957716403324", "silent-harbor-Hd8sN1", 0, 0), plays.single())
    }

    @Test
    fun seriesSeasonChipsSwapTheEpisodesAndResumeAndEpisodeTapsPlayTheirEpisode() {
        // Progress for season 2, episode 1 is stored before composing, at 60 000 of 600 000 ms;
        // the resume button below must play exactly that pair.
        WatchHistoryManager(app).saveProgress("8102935746618203947", "stranger-things-St2rT6", "Stranger Things", "", 2, 1, 60_000, 600_000)
        show("8102935746618203947", "stranger-things-St2rT6", "Stranger Things")
        // The saved season is selected first.
        waitForText("The Arcade")
        rule.onNodeWithText("Episodes (2)").assertExists()
        rule.onNodeWithText("Resume - Ep 1").performClick()
        rule.onNodeWithText("Season 1").performClick()
        waitForText("The Vanishing")
        rule.onNodeWithText("Episodes (3)").assertExists()
        rule.onNodeWithText("The Lights").performClick()
        // Order matters: the resume play comes first with (2, 1), then the season 1 tap on The
        // Lights with (1, 2).
        assertEquals(listOf<List<Any>>(listOf("8102935746618203947", "stranger-things-St2rT6", 2, 1), listOf("8102935746618203947", "stranger-things-St2rT6", 1, 2)), plays)
    }

    @Test
    fun aSeriesWithOnlyAFlatEpisodeListShowsItsEpisodes() {
        // The cached detail has an empty seasons list and only a flat episodes list, which is the
        // case under test.
        MovieRepository.detailCache["flat-nights-Fl4tN1"] = DetailResponse(
            subjectId = "9100000000000000001", title = "Flat Nights", subjectType = 2, seasons = emptyList(),
            episodes = listOf(EpisodeInfo(ep = 1, title = "First Night"), EpisodeInfo(ep = 2, title = "Second Night"))
        )
        show("9100000000000000001", "flat-nights-Fl4tN1", "Flat Nights")
        waitForText("Episodes (2)")
        rule.onNodeWithText("Second Night").performClick()
        // With no seasons, the tapped second episode is requested as season 1, episode 2.
        assertEquals(listOf<Any>("9100000000000000001", "flat-nights-Fl4tN1", 1, 2), plays.single())
    }

    @Test
    fun downloadSheetListsTheTitlesAudioEditions() {
        show("1648302957716403324", "silent-harbor-Hd8sN1", "Silent Harbor")
        waitForText("Save")
        rule.onNodeWithText("Save").performClick()
        // Hindi appearing shows the sheet has loaded its edition list, and Original must sit
        // beside it.
        waitForText("Hindi")
        rule.onNodeWithText("Original").assertExists()
    }

    @Test
    fun downloadSheetListsQualitiesHighestFirstAndSavesTheChosenOne() {
        show("2085731946602847153", "iron-man-Ir0nM8", "Iron Man")
        waitForText("Save")
        rule.onNodeWithText("Save").performClick()
        waitForText("1080p")
        // Reads each label's top edge on screen. If that list already equals its sorted copy,
        // 1080p sits above 720p above 360p, so higher qualities come first.
        val tops = listOf("1080p", "720p", "360p").map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
        rule.onNodeWithText("Original").assertExists()
        // Substring match, because the button label holds more than the quality.
        rule.onNodeWithText("Download 1080p", substring = true).performClick()

        val helper = DownloadManagerHelper.getInstance(app)
        // The helper keys a movie as season 0, episode 0; the wait ends once the item is stored.
        waitFor { helper.getDownloadedItem("2085731946602847153", 0, 0) != null }
        // The toast joins the title, the chosen quality and the edition in this exact form.
        assertEquals("Download started: Iron Man (1080p • Original)", ShadowToast.getTextOfLatestToast())
        val item = helper.getDownloadedItem("2085731946602847153", 0, 0)!!
        assertEquals("1080p", item.quality)
        // The file at the stored path must hold the same bytes as sampleMedia.
        assertArrayEquals(sampleMedia, File(item.localFilePath).readBytes())
        waitForText("Saved")
    }

    @Test
    fun unloadableDetailWithADownloadOffersOfflinePlayAndRetryOnline() {
        val helper = DownloadManagerHelper.getInstance(app)
        // The file is downloaded and waited on until COMPLETED while the server is up; only then
        // is the server taken down, so the detail request fails with the file on disk.
        helper.startDownload("3957102846620381935", "paper-moons-Vb5tC9", "Paper Moons", "", downloadUrl = "${server.baseUrl}/media/3957102846620381935/0/0/720.mp4")
        waitFor { helper.getStoredDownloads().single().status == DownloadStatus.COMPLETED }
        server.down = true
        show("3957102846620381935", "paper-moons-Vb5tC9", "Paper Moons")
        waitForText("Watch Offline Now")
        rule.onNodeWithText("Watch Offline Now").performClick()
        // Offline play starts PlayerActivity directly with a local path extra, so plays stays
        // empty here.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component?.className)
        assertTrue(started.getStringExtra(PlayerActivity.EXTRA_LOCAL_PATH)!!.endsWith("LanmeRen_Paper_Moons_movie_1080p.mp4"))

        // The server is back up before Retry Online, so the reload reaches the detail and its
        // story shows.
        server.down = false
        rule.onNodeWithText("Retry Online").performClick()
        waitForText("A retired magician teaches his grandson every trick but the last one.")
    }
}
