/*
 * The short-TV player started with its own intents against the stand-in server: a drama opens on
 * its episode and plays the server's stream, an episode's end turns the page, taps pause and like,
 * the episodes sheet jumps, the quality list caps the video, Retry reloads after an error, and a
 * downloaded episode plays from its file. Each test takes another drama, as the repository's
 * stream cache lives as long as the class.
 */
package com.lanmeren.app.ui.player

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.media3.common.Player
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanmeren.app.testing.StandIn
import java.io.File
import java.net.URL
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import stubs.server.StandInServer

@RunWith(AndroidJUnit4::class)
class ShortTvPlayerActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<ShortTvPlayerActivity>? = null

    @After
    fun close() {
        scenario?.close()
    }

    private fun launch(intent: Intent): ShortTvPlayerActivity {
        lateinit var activity: ShortTvPlayerActivity
        scenario = ActivityScenario.launch<ShortTvPlayerActivity>(intent).onActivity { activity = it }
        return activity
    }

    private fun launchDrama(id: String, path: String, episode: Int) =
        launch(ShortTvPlayerActivity.createIntent(context, id, path, "Drama", "", 1, episode))

    /** Polls in real time, letting the main looper and Compose run between checks. */
    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            Thread.sleep(50)
            compose.waitForIdle()
        }
    }

    private fun requested(prefix: String) = server.requests.count { it.startsWith(prefix) }

    private fun awaitText(text: String) = await(text) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun awaitReady(player: Player) = await("READY") { player.playbackState == Player.STATE_READY }

    /** A single tap on the reel, reported once the double-tap window (300 ms) has passed. */
    private fun tap() {
        compose.onRoot().performTouchInput { click() }
        compose.mainClock.advanceTimeBy(400)
        compose.waitForIdle()
    }

    @Test
    fun opensOnEpisodePlaysItsStreamAndItsEndTurnsThePage() {
        val activity = launchDrama(RAJ, RAJ_PATH, 2)
        awaitText("EP 2 / 8")
        await("episode 2 media") { requested("/media/$RAJ/1/2/") > 0 }
        awaitReady(activity.exoPlayer)
        // The next episode's stream was fetched ahead, before episode 2 ends.
        assertTrue(server.requests.any { it.startsWith("/wefeed-h5api-bff/subject/play?subjectId=$RAJ&se=1&ep=3&") })
        assertEquals(0, requested("/media/$RAJ/1/3/"))
        // The 1 s episode plays out as the clock runs; the pager turns to episode 3, which plays.
        await("episode 3 media") {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
            requested("/media/$RAJ/1/3/") > 0
        }
        awaitText("EP 3 / 8")
    }

    @Test
    fun tapPausesAndResumesAndDoubleTapLikes() {
        val activity = launchDrama(PARIS, PARIS_PATH, 1)
        awaitReady(activity.exoPlayer)
        assertTrue(activity.exoPlayer.playWhenReady)
        tap()
        assertFalse(activity.exoPlayer.playWhenReady)
        compose.onNodeWithContentDescription("Paused").assertExists()
        tap()
        assertTrue(activity.exoPlayer.playWhenReady)
        compose.onNodeWithContentDescription("Like").assertExists()
        compose.onRoot().performTouchInput { doubleClick() }
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Liked").assertExists()
    }

    @Test
    fun episodesSheetJumpsToTheChosenEpisode() {
        launchDrama(DOCTOR, DOCTOR_PATH, 1)
        awaitText("EP 1 / 10")
        compose.onNodeWithText("Episodes").performClick()
        awaitText("10 episodes")
        compose.onNodeWithText("7").performClick()
        awaitText("EP 7 / 10")
        await("episode 7 media") { requested("/media/$DOCTOR/1/7/") > 0 }
        assertEquals(0, compose.onAllNodes(hasText("10 episodes")).fetchSemanticsNodes().size)
    }

    @Test
    fun qualityListCapsTheVideoHeight() {
        val activity = launchDrama(CHAI, CHAI_PATH, 1)
        awaitReady(activity.exoPlayer)
        compose.onNodeWithText("Auto").performClick()
        // The sample's one video track is 64 pixels high.
        awaitText("64p")
        compose.onNodeWithText("64p").performClick()
        compose.waitForIdle()
        assertEquals(64, activity.exoPlayer.trackSelectionParameters.maxVideoHeight)
        compose.onNodeWithText("64p").assertExists()
    }

    @Test
    fun retryLoadsTheEpisodeAgainAfterEitherError() {
        // First the stream can't be looked up (neither the play request nor the API answers).
        server.failNext("/wefeed-h5api-bff/subject/play", 100)
        server.failNext("/api/v1/stream", 100)
        val activity = launchDrama(CHAI, CHAI_PATH, 2)
        awaitText("Episode stream unavailable")
        server.failNext("/wefeed-h5api-bff/subject/play", 0)
        server.failNext("/api/v1/stream", 0)
        // The failed lookup was not cached: Retry asks again, and now the media itself fails.
        server.failNext("/media/$CHAI/1/2/", 100)
        compose.onNodeWithText("Retry Episode").performClick()
        // ExoPlayer retries the load a few times, a second apart, before it reports the error.
        await("the player error") {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            compose.onAllNodes(hasText("Stream server", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        server.failNext("/media/$CHAI/1/2/", 0)
        val before = requested("/media/$CHAI/1/2/")
        compose.onNodeWithText("Retry Episode").performClick()
        await("episode 2 media again") { requested("/media/$CHAI/1/2/") > before }
        awaitReady(activity.exoPlayer)
        await("the error to clear") { compose.onAllNodes(hasText("Retry Episode")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun lastEpisodeEndsWithoutTurningThePageOrFetchingAhead() {
        val activity = launchDrama(PARIS, PARIS_PATH, 6)
        awaitText("EP 6 / 6")
        awaitReady(activity.exoPlayer)
        await("the end") {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
            activity.exoPlayer.playbackState == Player.STATE_ENDED
        }
        compose.onNodeWithText("EP 6 / 6").assertExists()
        assertFalse(server.requests.any { it.contains("subjectId=$PARIS&se=1&ep=7&") })
    }

    @Test
    fun playsADownloadedEpisodeFromItsFile() {
        val file = File(context.filesDir, "download-s1e4.mp4")
        file.writeBytes(URL("${server.baseUrl}/media/$RAJ/1/4/360.mp4").readBytes())
        val before = server.requests.size
        val activity = launch(ShortTvPlayerActivity.createOfflineIntent(context, file.path, "Drama", "", 1, 4, RAJ, RAJ_PATH))
        awaitText("EP 4")
        awaitReady(activity.exoPlayer)
        assertEquals(file.path, activity.exoPlayer.currentMediaItem?.localConfiguration?.uri?.toString())
        assertEquals(before, server.requests.size)
    }

    companion object {
        const val RAJ = "6844735587057287416"
        const val RAJ_PATH = "raj-tilak-SVN8FpCXC98"
        const val PARIS = "6032170105851759000"
        const val PARIS_PATH = "love-in-paris-KhvIBrZoBb7"
        const val DOCTOR = "3835698679348970224"
        const val DOCTOR_PATH = "fake-doctor-CJ9KTewxlz4"
        const val CHAI = "9027461835501928374"
        const val CHAI_PATH = "chai-wali-ceo-hindi-Cw4cE1"
        lateinit var server: StandInServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StandIn.start()
        }
    }
}
