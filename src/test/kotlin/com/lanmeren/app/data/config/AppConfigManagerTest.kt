/*
 * Drives AppConfigManager against the local test server. Each fetch goes through fetchLatestConfig
 * and blocks on its callback; after that, the manager's maintenance, update and announcement
 * queries read the fetched config. The fetched JSON is also cached in shared preferences, and
 * initialize reads it back when the server is down. The server starts once for the class and is
 * brought back up after each test.
 */
package com.lanmeren.app.data.config

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanmeren.app.testing.StandIn
import com.lanmeren.app.testing.awaitStartupConfigFetch
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class AppConfigManagerTest {

    companion object {
        lateinit var server: StandInServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StandIn.start()
        }
    }

    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun serverBackUp() {
        // Tests set down = true to cut the server off; resetting it here keeps later tests from
        // inheriting the outage.
        server.down = false
    }

    private fun fetch(): AppConfig? {
        // Waits for the app start's own fetch to land first, since overlapping fetches can finish
        // in any order and an older answer could overwrite this one.
        awaitStartupConfigFetch()
        val done = CountDownLatch(1)
        var fetched: AppConfig? = null
        AppConfigManager.fetchLatestConfig { fetched = it; done.countDown() }
        // Fails the test if the callback does not arrive within 10 seconds; a null result is
        // passed back to the caller unchanged.
        assertTrue(done.await(10, TimeUnit.SECONDS))
        return fetched
    }

    @Test
    fun theConfigIsFetchedCachedAndReadBackOffline() {
        // The maintenance flag set on the server has to show up in the returned config, in the
        // manager's query and in the cached JSON, which contains the maintenance message.
        server.setMaintenance(true)
        assertEquals(true, fetch()?.maintenance?.enabled)
        assertTrue(AppConfigManager.isMaintenanceActive())
        val cached = context.getSharedPreferences("lanmeren_app_config_prefs", Context.MODE_PRIVATE)
            .getString("cached_config_json", null)!!
        assertTrue(cached.contains("Under Scheduled Maintenance"))

        server.down = true
        // With the server down, initialize must restore maintenance from the cached JSON, and a
        // fetch made while down still hands back the maintenance config.
        AppConfigManager.initialize(context)
        assertTrue(AppConfigManager.isMaintenanceActive())
        assertEquals(true, fetch()?.maintenance?.enabled)
    }

    @Test
    fun updateAndAnnouncementRules() {
        server.setMaintenance(false)
        server.setUpdate(latestVersionCode = 4)
        fetch()
        // latestVersionCode 4 is not an update for this build, while 5 is, so the build's own
        // version code sits at that boundary.
        assertFalse(AppConfigManager.isUpdateAvailable())

        server.setUpdate(latestVersionCode = 5)
        fetch()
        assertTrue(AppConfigManager.isUpdateAvailable())
        assertFalse(AppConfigManager.isUpdateForced())

        // Forcing comes either from minVersionCode 5, which the build does not meet, or from force
        // = true with no minimum at all.
        server.setUpdate(latestVersionCode = 6, minVersionCode = 5)
        fetch()
        assertTrue(AppConfigManager.isUpdateForced())
        server.setUpdate(latestVersionCode = 5, force = true)
        fetch()
        assertTrue(AppConfigManager.isUpdateForced())

        server.setAnnouncement(true)
        // The announcement is shown until its id is dismissed; after dismissAnnouncement with that
        // id, shouldShowAnnouncement turns false.
        val notice = fetch()!!.announcement!!
        assertTrue(AppConfigManager.shouldShowAnnouncement())
        AppConfigManager.dismissAnnouncement(notice.id!!)
        assertFalse(AppConfigManager.shouldShowAnnouncement())
    }
}
