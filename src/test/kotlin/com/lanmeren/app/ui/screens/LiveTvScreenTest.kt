/*
 * Live TV against the stand-in server: the grid narrowed by chips and search with back closing the
 * screen, the M3U sync merging both playlists without duplicate stream URLs, a built-in channel
 * playing its HLS stream from the set server, and a tap on a playlist channel handing its stream
 * to ExoPlayer, with the listener's buffering and tap-to-retry error, and full screen left with
 * the bars restored.
 */
package com.lanmeren.app.ui.screens

import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import android.view.WindowInsets.Type.systemBars
import com.lanmeren.app.data.repository.LiveTvRepository
import com.lanmeren.app.testing.StandIn
import com.lanmeren.app.ui.theme.LanmerenTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.server.StandInServer
import java.net.URL
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LiveTvScreenTest {

    companion object {
        /**
         * Set once by startServer and shared by every test; one test sets down to break the
         * stream.
         */
        lateinit var server: StandInServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StandIn.start()
        }
    }

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Counts onBack calls; each test has its own instance, so it starts at zero.
     */
    private var backs = 0

    private fun open() = compose.setContent {
        LanmerenTheme { LiveTvScreen(LiveTvRepository(), onBack = { backs++ }) }
    }

    /**
     * True when any node shows exactly this text right now; it does not wait.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * True while an indeterminate progress indicator is on screen, which these tests treat as
     * buffering.
     */
    private fun spinning() =
        compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isNotEmpty()

    /** Polls in real time, moving the clock on so the player's loader and retries get to run. */
    private fun waitFor(condition: () -> Boolean) {
        // A 30 s real-time limit; check throws with timed out once it passes.
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Moves the main looper's clock on by 100 ms each round, so work posted with a delay
            // comes due.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            compose.waitForIdle()
            // A short real sleep between rounds lets work on other threads, such as network reads,
            // move forward.
            Thread.sleep(20)
        }
    }

    /**
     * Back goes through the activity's OnBackPressedDispatcher on the UI thread, so Compose back
     * handlers receive it.
     */
    private fun pressBack() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun chipsAndSearchNarrowTheGridAndBackClosesIt() {
        open()
        waitFor { shown("Star Sports 1 Hindi HD") }

        compose.onNodeWithText("📰 News").performClick()
        // The News chip hides the sports channel and keeps the news one.
        waitFor { shown("Aaj Tak HD") && !shown("Star Sports 1 Hindi HD") }

        // A playlist channel: it is in the list only once the sync has merged it.
        compose.onNode(hasSetTextAction()).performTextInput("Desh")
        // The search narrows further: only the matching playlist channel stays, and Aaj Tak drops
        // out.
        waitFor { shown("Desh News 24") && !shown("Aaj Tak HD") }

        pressBack()
        // With nothing else open, back reaches onBack exactly once.
        assertEquals(1, backs)
    }

    @Test
    fun syncMergesBothPlaylistsWithoutDuplicateStreamUrls() {
        // Every stream URL line from both playlists, with repeats kept.
        val playlists = listOf("/iptv/countries/in.m3u", "/iptv/categories/sports.m3u")
            .flatMap { URL(server.baseUrl + it).readText().lines().filter { line -> line.startsWith("http") } }
        // A precondition: without a shared channel, the duplicate check below would prove nothing.
        assertTrue("the playlists share a channel", playlists.size > playlists.distinct().size)

        // Runs the sync directly on a fresh repository; getOrThrow turns a failed Result into the
        // test failure.
        val merged = runBlocking { LiveTvRepository().syncIptvOrgChannels() }.getOrThrow()

        // No two merged channels share a streamUrl.
        assertEquals(merged.size, merged.map { it.streamUrl }.distinct().size)
        // distinct keeps each URL at its first appearance. The server-hosted channels must
        // therefore follow playlist order, in.m3u first, with a repeat from sports.m3u dropped
        // rather than moved.
        assertEquals(playlists.distinct(), merged.map { it.streamUrl }.filter { it.startsWith(server.baseUrl) })
        // The curated channels must lead the merged list, in their own order.
        assertTrue(merged.take(LiveTvRepository.CURATED_LIVE_CHANNELS.size) == LiveTvRepository.CURATED_LIVE_CHANNELS)
    }

    @Test
    fun builtInChannelPlaysItsStreamFromTheSetServer() {
        open()
        waitFor { shown("Star Sports 1 Hindi HD") }

        compose.onNodeWithText("Star Sports 1 Hindi HD").performClick()
        // ● LIVE shows once playback starts; the server log must then hold both the playlist with
        // its channel query and the first segment.
        waitFor { shown("● LIVE") }
        assertTrue(server.requested("/out/v1/b17adfe543354fdd8d189b110617cddd/index.m3u8?channel=star_sports_1_hindi"))
        assertTrue(server.requested("/out/v1/b17adfe543354fdd8d189b110617cddd/segment0.ts"))
    }

    @Test
    fun tappedChannelPlaysItsStreamRetriesOnErrorAndLeavesFullScreen() {
        open()
        compose.onNode(hasSetTextAction()).performTextInput("Kabaddi")
        // Also waits for no spinner, so the spinner check after the tap cannot come from the list
        // still loading.
        waitFor { shown("Kabaddi Arena") && !spinning() }

        // Down before the tap, so the stream request fails. The spinner must show at once, then
        // give way to the error.
        server.down = true
        compose.onNodeWithText("Kabaddi Arena").performClick()
        assertTrue("buffering", spinning())
        waitFor { shown("Live stream unavailable. Tap to retry.") }
        assertTrue(server.requested("/live/kabaddi-arena.mp4"))
        assertTrue("no spinner under the error", !spinning())

        server.down = false
        // Requests counted before the retry, so the retry is proven by at least one new request.
        val before = server.requests.count { it == "/live/kabaddi-arena.mp4" }
        compose.onNodeWithText("Live stream unavailable. Tap to retry.").performClick()
        waitFor { !shown("Live stream unavailable. Tap to retry.") && !spinning() }
        assertTrue(server.requests.count { it == "/live/kabaddi-arena.mp4" } > before)

        val window = compose.activity.window
        // What the window asked for; Robolectric does not play the insets animation that shows them.
        fun barsVisible() = window.insetsController!!.requestedVisibleTypes.let { it and systemBars() == systemBars() }
        // Full screen asks for sensor landscape and hides the system bars.
        compose.onNodeWithContentDescription("Full screen").performClick()
        compose.waitForIdle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, compose.activity.requestedOrientation)
        assertTrue("bars hidden", !barsVisible())

        // Back first leaves full screen: portrait and the bars come back, the channel is still
        // listed, and onBack is not called.
        pressBack()
        compose.waitForIdle()
        assertTrue("bars shown", barsVisible())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, compose.activity.requestedOrientation)
        assertTrue(shown("Kabaddi Arena"))
        assertEquals(0, backs)
    }
}
