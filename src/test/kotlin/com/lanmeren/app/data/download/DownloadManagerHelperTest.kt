package com.lanmeren.app.data.download

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.lanmeren.app.testing.StalledServer
import com.lanmeren.app.testing.StandIn
import com.lanmeren.app.testing.resetDownloadHelper
import com.lanmeren.app.testing.sampleMedia
import com.lanmeren.app.testing.waitFor
import com.lanmeren.app.ui.player.PlayerActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServer

/**
 * Saving a file from the server with its notifications, resuming a paused one with Range, and
 * starting or resuming an episode while an earlier attempt at it is still there.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadManagerHelperTest {

    companion object {
        lateinit var server: StandInServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StandIn.start()
        }
    }

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val moviesDir get() = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!

    @Before
    @After
    fun forgetHelper() = resetDownloadHelper()

    /** Stores a Paper Moons download (720p, original audio) cut off with 4000 bytes on disk; returns its file. */
    private fun storeInterruptedPaperMoons(): File {
        val target = File(moviesDir, "LanmeRen_Paper_Moons_movie_720p.mp4")
        File(moviesDir, "${target.name}.part").writeBytes(ByteArray(4000))
        val interrupted = DownloadItem(
            id = "dl_paper", subjectId = "3957102846620381935", detailPath = "paper-moons-Vb5tC9", title = "Paper Moons",
            posterUrl = "", quality = "720p", downloadUrl = "${server.baseUrl}/media/3957102846620381935/0/0/720.mp4",
            localFilePath = target.absolutePath, status = DownloadStatus.DOWNLOADING, progress = 40
        )
        context.getSharedPreferences("lanmeren_downloads", Context.MODE_PRIVATE).edit()
            .putString("key_download_items", Gson().toJson(listOf(interrupted))).commit()
        return target
    }

    @Test
    fun downloadSavesTheServersFileWithProgressAndCompletedNotifications() {
        val helper = DownloadManagerHelper.getInstance(context)
        val url = "${server.baseUrl}/media/1648302957716403324/0/0/1080.mp4"
        val item = helper.startDownload("1648302957716403324", "silent-harbor-Hd8sN1", "Silent Harbor", "", quality = "1080p", downloadUrl = url)!!
        waitFor { helper.getDownloadedItem("1648302957716403324", 0, 0) != null }

        val file = File(item.localFilePath)
        assertEquals(moviesDir, file.parentFile)
        assertArrayEquals(sampleMedia, file.readBytes())
        assertEquals(100, helper.getStoredDownloads().single().progress)

        // The helper hands its notifications to the service; run the service on what it was sent.
        val sent = generateSequence { shadowOf(context as android.app.Application).nextStartedService }.toList()
        assertEquals(LanmerenDownloadService.ACTION_UPDATE, sent.first().action)
        val service = Robolectric.buildService(LanmerenDownloadService::class.java).create()
        service.withIntent(sent.first()).startCommand(0, 1)
        val progress = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Silent Harbor", progress.extras.getString("android.title"))
        assertTrue(progress.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)

        service.withIntent(sent.single { it.action == LanmerenDownloadService.ACTION_COMPLETED }).startCommand(0, 2)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        val done = notifications.single { it.extras.getString("android.title") == "Download Complete: Silent Harbor" }
        val tap: Intent = shadowOf(done.contentIntent).savedIntent
        assertEquals(PlayerActivity::class.java.name, tap.component?.className)
        assertEquals(file.absolutePath, tap.getStringExtra(PlayerActivity.EXTRA_LOCAL_PATH))
    }

    @Test
    fun resumingAPausedDownloadAsksForTheRestWithRange() {
        // Zeros stand for the 4000 bytes on disk, so only a ranged request leaves them in place.
        val target = storeInterruptedPaperMoons()

        // An interrupted download comes back paused.
        val helper = DownloadManagerHelper.getInstance(context)
        assertEquals(DownloadStatus.PAUSED, helper.getStoredDownloads().single().status)

        helper.resumeDownload("dl_paper")
        waitFor { helper.getDownloadedItem("3957102846620381935", 0, 0) != null }
        assertArrayEquals(ByteArray(4000) + sampleMedia.copyOfRange(4000, sampleMedia.size), target.readBytes())
        assertTrue(!File(moviesDir, "${target.name}.part").exists())
    }

    @Test
    fun startingAnEpisodeAgainReplacesTheEarlierAttempt() {
        // The attempt in the original audio left 4000 bytes; the Hindi edition starts afresh.
        val target = storeInterruptedPaperMoons()
        val helper = DownloadManagerHelper.getInstance(context)
        helper.startDownload("3957102846620381935", "paper-moons-Vb5tC9", "Paper Moons", "", quality = "720p",
            audioTrack = "Hindi", downloadUrl = "${server.baseUrl}/media/3957102846620381936/0/0/720.mp4")
        waitFor { helper.getDownloadedItem("3957102846620381935", 0, 0) != null }
        assertArrayEquals(sampleMedia, target.readBytes())

        // A download still running is stopped when the same episode starts again.
        StalledServer().use { stalled ->
            helper.startDownload("1648302957716403324", "silent-harbor-Hd8sN1", "Silent Harbor", "", downloadUrl = stalled.url)
            helper.startDownload("1648302957716403324", "silent-harbor-Hd8sN1", "Silent Harbor", "",
                downloadUrl = "${server.baseUrl}/media/1648302957716403324/0/0/1080.mp4")
            waitFor { helper.getDownloadedItem("1648302957716403324", 0, 0) != null }
            // The finished job leaves the map last, in its finally; the stalled one must be gone too.
            waitFor { helper.activeDownloadCount == 0 }
        }
    }

    @Test
    fun anEarlierJobEndingAfterAResumeLeavesTheResumedOneRunning() {
        val helper = DownloadManagerHelper.getInstance(context)
        StalledServer().use { stalled ->
            val item = helper.startDownload("1648302957716403324", "silent-harbor-Hd8sN1", "Silent Harbor", "", downloadUrl = stalled.url)!!
            waitFor { stalled.connections == 1 }
            helper.resumeDownload(item.id)
            waitFor { stalled.connections == 2 }
            // The first job, cancelled by the resume, gets its answer only now and ends.
            stalled.answer(0)
            waitFor { File("${item.localFilePath}.part").exists() }
            Thread.sleep(300)
            assertEquals(1, helper.activeDownloadCount)
        }
    }
}
