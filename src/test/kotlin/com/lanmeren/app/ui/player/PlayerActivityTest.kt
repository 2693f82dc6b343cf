/*
 * The movie and series player as the app starts it, against the stand-in server: the stream's
 * first source reaching ExoPlayer (and the failover through the others), offline play, the
 * settings pickers, the gestures and seek bar, the episodes sheet with the next-episode overlay,
 * and the progress saved on leaving.
 */
package com.lanmeren.app.ui.player

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lanmeren.app.data.history.WatchHistoryManager
import com.lanmeren.app.data.repository.MovieRepository
import com.lanmeren.app.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.server.StandInServer
import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * Robolectric lays the activity out in landscape at 720x400 dp. The gesture tests tap and swipe at
 * fractions of the root's width and height, so left and right halves are measured against this
 * window.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w720dp-h400dp-land")
class PlayerActivityTest {

    companion object {
        /**
         * Started once for the class and shared by every test. Its request log is read by path
         * prefix, or after a count taken first, so requests made by earlier steps don't decide a
         * check.
         */
        lateinit var server: StandInServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StandIn.start()
        }

        /**
         * Subject ids the server answers for: PANCHAYAT is the series with seasons and episodes,
         * and SILENT_HARBOR is the movie. The media paths the tests watch begin with /media/
         * followed by one of these ids.
         */
        const val PANCHAYAT = "3390218475610293847"
        const val SILENT_HARBOR = "1648302957716403324"

        /** A 30 s, 16x16 one-colour MP4 (made with ffmpeg), long enough to seek in and to save. */
        private val DOWNLOADED_30S: ByteArray = Base64.getDecoder().decode(
            "AAAAIGZ0eXBpc29tAAACAGlzb21pc28yYXZjMW1wNDEAAAN2bW9vdgAAAGxtdmhkAAAAAAAAAAAAAAAAAAAD6AAAdTAAAQAA" +
            "AQAAAAAAAAAAAAAAAAEAAAAAAAAAAAAAAAAAAAABAAAAAAAAAAAAAAAAAABAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA" +
            "AAAAAgAAAsV0cmFrAAAAXHRraGQAAAADAAAAAAAAAAAAAAABAAAAAAAAdTAAAAAAAAAAAAAAAAAAAAAAAAEAAAAAAAAAAAAA" +
            "AAAAAAABAAAAAAAAAAAAAAAAAABAAAAAABAAAAAQAAAAAAAkZWR0cwAAABxlbHN0AAAAAAAAAAEAAHUwAAAAAAABAAAAAAI9" +
            "bWRpYQAAACBtZGhkAAAAAAAAAAAAAAAAAABAAAAHgABVxAAAAAAALWhkbHIAAAAAAAAAAHZpZGUAAAAAAAAAAAAAAABWaWRl" +
            "b0hhbmRsZXIAAAAB6G1pbmYAAAAUdm1oZAAAAAEAAAAAAAAAAAAAACRkaW5mAAAAHGRyZWYAAAAAAAAAAQAAAAx1cmwgAAAA" +
            "AQAAAahzdGJsAAAAuHN0c2QAAAAAAAAAAQAAAKhhdmMxAAAAAAAAAAEAAAAAAAAAAAAAAAAAAAAAABAAEABIAAAASAAAAAAA" +
            "AAABDExhdmMgbGlieDI2NAAAAAAAAAAAAAAAAAAAAAAAAAAAGP//AAAALmF2Y0MBQsAK/+EAFmdCwArZHsBEAAADAAQAAAMA" +
            "CDxImSABAAVoy4PLIAAAABBwYXNwAAAAAQAAAAEAAAAUYnRydAAAAAAAAABNAAAATQAAABhzdHRzAAAAAAAAAAEAAAAeAABA" +
            "AAAAABRzdHNzAAAAAAAAAAEAAAABAAAAHHN0c2MAAAAAAAAAAQAAAAEAAAAeAAAAAQAAAIxzdHN6AAAAAAAAAAAAAAAeAAAA" +
            "GwAAAAoAAAAKAAAACQAAAAkAAAAJAAAACQAAAAkAAAAJAAAACQAAAAkAAAAJAAAACQAAAAkAAAAJAAAACQAAAAkAAAAJAAAA" +
            "CQAAAAkAAAAJAAAACQAAAAkAAAAJAAAACQAAAAkAAAAJAAAACQAAAAkAAAAJAAAAFHN0Y28AAAAAAAAAAQAAA6YAAAA9dWR0" +
            "YQAAADVtZXRhAAAAAAAAACFoZGxyAAAAAAAAAABtZGlyYXBwbAAAAAAAAAAAAAAAAAhpbHN0AAAACGZyZWUAAAEqbWRhdAAA" +
            "ABdliIQF////BFFAAE+vxwABE4jgACAPgAAAAAZBmjgL+oAAAAAGQZpUAv6gAAAABUGaYBf1AAAABUGagBf1AAAABUGaoBf1" +
            "AAAABUGawBf1AAAABUGa4Bf1AAAABUGbABf1AAAABUGbIBf1AAAABUGbQBf1AAAABUGbYBf1AAAABUGbgBf1AAAABUGboBf1" +
            "AAAABUGbwBf1AAAABUGb4Bf1AAAABUGaABf1AAAABUGaIBf1AAAABUGaQBf1AAAABUGaYBf1AAAABUGagBf1AAAABUGaoBf1" +
            "AAAABUGawBf1AAAABUGa4Bf1AAAABUGbABf1AAAABUGbIBf1AAAABUGbQBf1AAAABUGbYBf1AAAABUGbgBb1AAAABUGboBX1"
        )
    }

    /**
     * An empty compose rule, because each test launches its own activity through ActivityScenario
     * and the rule only finds that activity's Compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Lets time pass for the screen, its main looper and ExoPlayer's own thread. */
    private fun advance(ms: Long) {
        // Time passes in 50 ms slices. Each slice idles the Robolectric main looper and moves the
        // Compose clock by the same 50 ms, then sleeps 4 ms of real time so ExoPlayer's playback
        // thread, which neither clock drives, can progress. The remainder below 50 is dropped:
        // advance(130) moves 100 ms, and advance(40) does nothing.
        repeat((ms / 50).toInt()) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            compose.mainClock.advanceTimeBy(50)
            Thread.sleep(4)
        }
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // The limit is 30 s of wall-clock time, while each check advances only 100 ms of test
        // time. On timeout the message lists every request the server saw, showing how far loading
        // got.
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; requests: ${server.requests}" }
            advance(100)
        }
    }

    /**
     * Matches by substring, so shows("0:01") is also true for a label such as "0:01 / 0:30".
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun mediaRequests(prefix: String) = server.requests.filter { it.startsWith(prefix) }

    private fun episodeIntent(season: Int, episode: Int): Intent =
        PlayerActivity.createIntent(context, PANCHAYAT, "panchayat-hindi-Pc9yT1", "Panchayat (Hindi)", "", season, episode)

    /**
     * Writes the 30 s MP4 into the cache directory under a fixed name, overwriting any earlier
     * copy, and returns its absolute path for the offline intents.
     */
    private fun downloadedFile(): String = File(context.cacheDir, "LanmeRen_Download.mp4").apply {
        writeBytes(DOWNLOADED_30S)
    }.absolutePath

    /** Brings the controls back when they have hidden themselves. */
    private fun showControls() {
        // The Settings button exists only while the controls show, so its absence means they have
        // hidden. A tap low in the middle of the screen brings them back, and 400 ms lets them
        // appear before the caller's next tap.
        if (compose.onAllNodes(hasContentDescription("Settings")).fetchSemanticsNodes().isEmpty()) {
            compose.onRoot().performTouchInput { click(Offset(width * 0.5f, height * 0.85f)) }
            advance(400)
        }
    }

    /** Taps an episode in the episodes sheet, after the season's tab when one is given. */
    private fun chooseEpisode(episode: String, season: String? = null) {
        // The Episodes button is one of the controls, so they are shown first. The waits let the
        // sheet and then the season tab open before the next tap.
        showControls()
        compose.onNodeWithText("Episodes").performClick()
        advance(500)
        if (season != null) {
            compose.onNodeWithText(season).performClick()
            advance(300)
        }
        // No wait follows the episode tap: each caller waits for that episode's media request
        // itself.
        compose.onNodeWithText(episode).performClick()
    }

    @Test
    fun aDubbedEditionPlaysTheOtherRelease() {
        val intent = PlayerActivity.createIntent(context, SILENT_HARBOR, "silent-harbor-Hd8sN1", "Silent Harbor", "", 0, 0)
        val scenario = ActivityScenario.launch<PlayerActivity>(intent)
        // Playback counts as started once the position label reads 0:01.
        waitFor("playback") { shows("0:01") }
        showControls()
        compose.onNodeWithContentDescription("Settings").performClick()
        advance(500)
        compose.onNodeWithText("Audio").performClick()
        advance(300)
        // The Audio list scrolls, so the dubbed edition is scrolled into view before it is tapped.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Hindi • Silent Harbor (Hindi)"))
        compose.onNodeWithText("Hindi • Silent Harbor (Hindi)").performClick()
        // The Hindi edition is another subject: after the choice the player asks for media under a
        // different id than SILENT_HARBOR's.
        waitFor("the Hindi edition") { server.requests.any { it.startsWith("/media/1648302957716403325/") } }
        scenario.close()
    }

    @Test
    fun playsTheEpisodesBestSourceAndFailsOverToTheNext() {
        val scenario = ActivityScenario.launch<PlayerActivity>(episodeIntent(1, 2))
        waitFor("the first source") { mediaRequests("/media/$PANCHAYAT/1/2/").isNotEmpty() }
        // The first media request for S1E2 must be its 1080 file, the top of the source order.
        assertEquals("/media/$PANCHAYAT/1/2/1080.mp4", mediaRequests("/media/$PANCHAYAT/1/2/").first())
        waitFor("playback") { shows("0:01") }
        assertTrue(shows("Panchayat (Hindi)") && shows("S1 • E2"))
        scenario.close()

        // Every source of S1E3 fails: each is tried in turn, then the sanitized message with Retry.
        server.failNext("/media/$PANCHAYAT/1/3/", 1000)
        val failing = ActivityScenario.launch<PlayerActivity>(episodeIntent(1, 3))
        waitFor("the error notice") { shows("Retry Stream") }
        // distinct() folds repeated attempts at one source into one entry, leaving the order in
        // which the sources were tried: 1080, then 720, then 360.
        assertEquals(
            listOf("1080", "720", "360"),
            mediaRequests("/media/$PANCHAYAT/1/3/").map { it.substringAfterLast('/').removeSuffix(".mp4") }.distinct()
        )
        assertTrue(shows("Stream server is currently unreachable. Please try another source or quality."))
        server.failNext("/media/$PANCHAYAT/1/3/", 0)
        // The count is taken before Retry, so the next wait only looks at requests made after the
        // tap.
        val before = server.requests.size
        compose.onNodeWithText("Retry Stream").performClick()
        waitFor("the first source again") { server.requests.drop(before).contains("/media/$PANCHAYAT/1/3/1080.mp4") }
        // The error notice must go and playback resume; the request alone is not enough.
        waitFor("playback after retry") { !shows("Retry Stream") && shows("0:01") }
        failing.close()
    }

    @Test
    fun anEpisodeWithoutAStreamOffersTheWayBack() {
        val scenario = ActivityScenario.launch<PlayerActivity>(episodeIntent(1, 9))
        waitFor("the notice") { shows("Return to Details") }
        // S1E9 has no stream: the notice appears without any media request for that episode.
        assertTrue(shows("This title can't be played right now.") && mediaRequests("/media/").none { it.contains("/1/9/") })
        compose.onNodeWithText("Return to Details").performClick()
        // Return to Details finishes the activity.
        scenario.onActivity { assertTrue(it.isFinishing) }
        scenario.close()
    }

    @Test
    fun playsADownloadedFileWithoutTheNetwork() {
        // The count is taken before launch: playing the file offline must cause neither media
        // requests nor play lookups.
        val before = server.requests.size
        val scenario = ActivityScenario.launch<PlayerActivity>(
            PlayerActivity.createOfflineIntent(context, downloadedFile(), "Silent Harbor")
        )
        // 0:30 shows once the file's duration is known.
        waitFor("the file to load") { shows("0:30") }
        assertTrue(shows("Silent Harbor") && shows("Offline"))
        assertTrue(server.requests.drop(before).none { it.startsWith("/media/") || it.contains("/play") })
        scenario.close()
    }

    @Test
    fun settingsPickQualitySpeedAudioTrackAndBoost() {
        val scenario = ActivityScenario.launch<PlayerActivity>(episodeIntent(1, 1))
        waitFor("playback") { shows("0:01") }
        showControls()
        compose.onNodeWithContentDescription("Settings").performClick()
        advance(500)
        // The quality list offers every source of the episode. Choosing 720p makes the player
        // request the 720 file.
        assertTrue(shows("1080p") && shows("720p") && shows("360p"))
        compose.onNodeWithText("720p").performClick()
        waitFor("the 720p source") { server.requests.contains("/media/$PANCHAYAT/1/1/720.mp4") }

        showControls()
        compose.onNodeWithContentDescription("Settings").performClick()
        advance(500)
        // Settings is reopened to check that the choice stuck: the chosen entry carries the Active
        // content description.
        compose.onNode(hasText("720p") and hasContentDescription("Active")).assertExists()
        compose.onNodeWithText("Speed").performClick()
        advance(300)
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("1.5×"))
        compose.onNodeWithText("1.5×").performClick()
        advance(500)
        showControls()
        compose.onNodeWithContentDescription("Settings").performClick()
        advance(500)
        compose.onNodeWithText("Speed").performClick()
        advance(300)
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("1.5×"))
        compose.onNode(hasText("1.5×") and hasContentDescription("Active")).assertExists()

        // The sample's two audio tracks, then the boost.
        compose.onNodeWithText("Audio").performClick()
        advance(300)
        assertTrue(shows("STREAM AUDIO TRACKS") && shows("Hindi") && shows("English"))
        // The boost is set before the English track is picked. The controls then read BOOST 160%,
        // that is 100% plus the 60% chosen.
        compose.onNodeWithText("+60%").performClick()
        advance(300)
        compose.onNodeWithText("English", substring = true).performClick()
        advance(500)
        showControls()
        assertTrue(shows("BOOST 160%"))
        scenario.close()
    }

    @Test
    fun gesturesSeekAndChangeBrightnessAndVolume() {
        val scenario = ActivityScenario.launch<PlayerActivity>(
            PlayerActivity.createOfflineIntent(context, downloadedFile(), "Silent Harbor", "", 0, 0, SILENT_HARBOR, "silent-harbor-Hd8sN1")
        )
        // The wait is on "/ 0:30", the duration part of the time label.
        waitFor("the file to load") { shows("/ 0:30") }
        // Each double tap on the right goes 10 s on; the ripple counts afresh once it has gone.
        repeat(2) {
            compose.onRoot().performTouchInput { doubleClick(Offset(width * 0.75f, height * 0.5f)) }
            advance(200)
            assertTrue(shows("10s") && !shows("20s"))
            advance(1_000)
        }
        showControls()
        // Two 10 s jumps from the start put the position in the 20s, which the substring "0:2"
        // matches. One jump back at 333 leaves it in the 10s, matched by "0:1".
        assertTrue(shows("0:2"))
        compose.onRoot().performTouchInput { doubleClick(Offset(width * 0.25f, height * 0.5f)) }
        advance(200)
        showControls()
        assertTrue(shows("0:1"))
        // A tap at the middle of the seek bar on the 30 s file seeks to its midpoint, 0:15.
        compose.onNodeWithContentDescription("Seek bar").performTouchInput { click(Offset(width * 0.5f, height * 0.5f)) }
        advance(200)
        assertTrue(shows("0:15 / 0:30"))

        // Up on the left brightens the window; up on the right raises the volume, then the boost.
        var brightness = 0f
        // Brightness is read before the swipe: it must end higher than this value, whatever it
        // starts at.
        scenario.onActivity { brightness = it.window.attributes.screenBrightness }
        compose.onRoot().performTouchInput { swipe(Offset(width * 0.25f, height * 0.8f), Offset(width * 0.25f, height * 0.3f), 300) }
        advance(200)
        scenario.onActivity { assertTrue(it.window.attributes.screenBrightness > brightness) }
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Volume starts at 1, so three full-height swipes up are checked to reach the maximum and
        // then carry on into the boost.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0)
        repeat(3) {
            compose.onRoot().performTouchInput { swipe(Offset(width * 0.75f, height * 0.9f), Offset(width * 0.75f, height * 0.1f), 300) }
            advance(200)
        }
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertTrue(shows("BOOST"))
        scenario.close()
    }

    @Test
    fun episodesSheetSwitchesSeasonAndEpisodeAndTheNextEpisodeFollows() {
        val scenario = ActivityScenario.launch<PlayerActivity>(episodeIntent(1, 1))
        waitFor("playback") { shows("0:01") }
        // The sheet moves to the Season 2 tab before EP 2 is tapped, and the player then requests
        // S2E2's 1080 file.
        chooseEpisode("EP 2", "Season 2")
        waitFor("S2E2") { server.requests.contains("/media/$PANCHAYAT/2/2/1080.mp4") }
        showControls()
        assertTrue(shows("S2 • E2"))

        // The episode is 1 s long: when it ends, the overlay offers S2E3.
        waitFor("the next-episode overlay") { shows("UP NEXT") }
        // The overlay offers the next episode of the same season.
        assertTrue(shows("Season 2 • Episode 3"))
        compose.onNodeWithText("Play Now").performClick()
        waitFor("S2E3") { server.requests.contains("/media/$PANCHAYAT/2/3/1080.mp4") }
        scenario.close()
    }

    @Test
    fun theLastEpisodeChosenPlaysWhenAnEarlierChoiceLoadsSlower() {
        val scenario = ActivityScenario.launch<PlayerActivity>(episodeIntent(1, 1))
        waitFor("playback") { shows("0:01") }
        // The repository's cache is cleared, so choosing S2E1 has to go through the play lookup
        // that is delayed next.
        MovieRepository.clearCache()
        // The next play lookup is held 3 s, so S2E1's answer arrives after S2E2 has been chosen
        // and has started. The 4 s wait at 386 outlasts that delay.
        server.delayNext("/wefeed-h5api-bff/subject/play", 3_000)
        chooseEpisode("EP 1", "Season 2")
        advance(300)
        chooseEpisode("EP 2")
        waitFor("S2E2") { server.requests.contains("/media/$PANCHAYAT/2/2/1080.mp4") }
        // Past the slower answer for S2E1, which must not take the player over.
        val until = System.currentTimeMillis() + 4_000
        while (System.currentTimeMillis() < until) advance(100)
        // No S2E1 media was ever requested: its late answer did not switch the player.
        assertTrue(mediaRequests("/media/$PANCHAYAT/2/1/").isEmpty())
        scenario.close()
    }

    @Test
    fun leavingThePlayerSavesTheWatchProgress() {
        val scenario = ActivityScenario.launch<PlayerActivity>(
            PlayerActivity.createOfflineIntent(context, downloadedFile(), "Silent Harbor", "", 0, 0, SILENT_HARBOR, "silent-harbor-Hd8sN1")
        )
        waitFor("the file to load") { shows("/ 0:30") }
        // About 5 s of play. The check at 405 accepts any saved position from 4 to 8 s, not an
        // exact 5 s.
        advance(5_000)
        scenario.close()
        // Runs the work posted to the main looper while the activity closed, so the history entry
        // exists before it is read.
        ShadowLooper.idleMainLooper()
        // single() requires exactly one saved entry, the one for this title.
        val saved = WatchHistoryManager(context).getAllHistory().single()
        assertEquals(SILENT_HARBOR, saved.subjectId)
        assertEquals("silent-harbor-Hd8sN1", saved.detailPath)
        assertEquals(30_000L, saved.durationMs)
        assertTrue(saved.positionMs in 4_000L..8_000L)
    }
}
