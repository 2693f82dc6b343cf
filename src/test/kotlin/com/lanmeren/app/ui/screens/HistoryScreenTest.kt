/*
 * Drives HistoryScreen under Robolectric with real WatchHistoryManager and DownloadManagerHelper
 * state. One test fills the watch history and checks progress labels, resume, single removal and
 * the clear dialog. The other sets up one finished and one unfinished download and works the
 * Downloaded tab. The resume callback collects tapped items into resumed for both tests, and
 * resetDownloadHelper runs before and after each test.
 */
package com.lanmeren.app.ui.screens

import android.app.Application
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lanmeren.app.data.download.DownloadManagerHelper
import com.lanmeren.app.data.history.WatchHistoryItem
import com.lanmeren.app.data.history.WatchHistoryManager
import com.lanmeren.app.testing.StalledServer
import com.lanmeren.app.testing.StandIn
import com.lanmeren.app.testing.resetDownloadHelper
import com.lanmeren.app.testing.waitFor
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StandInServer

/** The history tab: watch history with progress, resume, remove and clear; downloads with their controls. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class HistoryScreenTest {

    companion object {
        /**
         * Started once for the class; used only as the source of the finished download.
         */
        lateinit var server: StandInServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StandIn.start()
        }
    }

    @get:Rule
    val rule = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Every item HistoryScreen hands back through its resume callback, in tap order; new for each
     * test.
     */
    private val resumed = mutableListOf<WatchHistoryItem>()

    @Before
    @After
    fun forgetHelper() = resetDownloadHelper()

    /**
     * Polls up to 15 s for a node with exactly this text.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun watchHistoryShowsProgressResumesRemovesOneAndClearsAllAfterTheDialog() {
        val manager = WatchHistoryManager(app)
        // 60 000 of 600 000 ms watched gives a bar at 0.1 and 540 000 ms left, shown as 9m left.
        // Silent Harbor's 300 000 of 600 000 gives 0.5 and 5m left.
        manager.saveProgress("8102935746618203947", "stranger-things-St2rT6", "Stranger Things", "", 1, 2, 60_000, 600_000)
        // Keeps the two saves apart in time so Silent Harbor is the newer entry, which the Remove
        // index below depends on.
        Thread.sleep(5)
        manager.saveProgress("1648302957716403324", "silent-harbor-Hd8sN1", "Silent Harbor", "", 0, 0, 300_000, 600_000)
        rule.setContent { HistoryScreen(manager, { resumed += it }) }

        rule.onNodeWithText("S1 • E2 • 9m left").assertExists()
        rule.onNodeWithText("Movie • 5m left").assertExists()
        // Only Stranger Things is at 0.1 and Silent Harbor's bar is at 0.5, so exactly one node
        // matches.
        rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.1f, 0f..1f))).assertCountEquals(1)
        rule.onNodeWithText("Stranger Things").performClick()
        assertEquals(listOf(1 to 2), resumed.map { it.season to it.episode })

        // The newest entry comes first.
        rule.onAllNodesWithContentDescription("Remove")[0].performClick()
        rule.onNodeWithText("Silent Harbor").assertDoesNotExist()
        // The removal reaches the stored history too, not just the list on screen.
        assertEquals(listOf("8102935746618203947"), manager.getAllHistory().map { it.subjectId })

        rule.onNodeWithContentDescription("Clear History").performClick()
        // Cancel closes the dialog and keeps the entries; only Clear All below empties the store.
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Stranger Things").assertExists()
        rule.onNodeWithContentDescription("Clear History").performClick()
        rule.onNodeWithText("Clear All").performClick()
        rule.onNodeWithText("No watch history found").assertExists()
        assertTrue(manager.getAllHistory().isEmpty())
    }

    @Test
    fun downloadedTabPlaysOfflinePausesResumesDeletesAndClearsAll() {
        val helper = DownloadManagerHelper.getInstance(app)
        // The returned item supplies the file path checked after deletion; the non-null assertion
        // fails the test if no download is created.
        val saved = helper.startDownload("1648302957716403324", "silent-harbor-Hd8sN1", "Silent Harbor", "",
            downloadUrl = "${server.baseUrl}/media/1648302957716403324/0/0/720.mp4")!!
        waitFor { helper.getDownloadedItem("1648302957716403324", 0, 0) != null }
        // The second download uses StalledServer's url and is the one that shows Pause and Resume
        // below. use closes that server when the block ends, after every check inside it.
        StalledServer().use { stalled ->
            helper.startDownload("3957102846620381935", "paper-moons-Vb5tC9", "Paper Moons", "", downloadUrl = stalled.url)
            rule.setContent { HistoryScreen(WatchHistoryManager(app), { resumed += it }) }
            rule.onNodeWithText("Downloaded").performClick()

            rule.onNodeWithText("OFFLINE READY").assertExists()
            // A finished download's tap goes through the same resume callback as a history item.
            rule.onNodeWithText("Silent Harbor").performClick()
            assertEquals("1648302957716403324", resumed.single().subjectId)

            rule.onNodeWithContentDescription("Pause").performClick()
            // The paused label depends on the helper's state, so it is polled rather than asserted
            // at once.
            waitForText("Paused (0%) • Tap to resume")
            rule.onNodeWithContentDescription("Resume").performClick()
            // Resume brings the Pause button back; the wait fails the test after 15 s if it does
            // not.
            rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("Pause").fetchSemanticsNodes().isNotEmpty() }

            // The completed file goes after its own dialog.
            rule.onAllNodesWithContentDescription("Remove")[1].performClick()
            // Confirms the dialog. File removal is polled because it can complete after the click
            // returns.
            rule.onNodeWithText("Delete File").performClick()
            waitFor { !File(saved.localFilePath).exists() }
            rule.onNodeWithText("Silent Harbor").assertDoesNotExist()

            rule.onNodeWithContentDescription("Clear Downloads").performClick()
            rule.onNodeWithText("Delete All Files").performClick()
            waitForText("No downloaded files found")
            // Clearing also empties the helper's stored list, the unfinished entry included.
            assertTrue(helper.getStoredDownloads().isEmpty())
        }
    }
}
