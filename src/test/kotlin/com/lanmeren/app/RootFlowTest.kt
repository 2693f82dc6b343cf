/*
 * Checks the screens MainActivity reaches after its splash, which the remote config the server
 * serves decides: the main feed, maintenance with Retry, or an optional or forced update. serve
 * changes the served config and has AppConfigManager fetch it before the launch, so the app starts
 * with the changed values. configBack puts maintenance off and the update code back after every
 * test, so no test sees another one's config.
 */
package com.lanmeren.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.lanmeren.app.data.config.AppConfigManager
import com.lanmeren.app.testing.StandIn
import com.lanmeren.app.testing.awaitStartupConfigFetch
import com.lanmeren.app.testing.shows
import com.lanmeren.app.testing.waitForText
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StandInServer

/** The start as Android does it: the splash, then the root screen that the remote config and the user choose. */
@RunWith(RobolectricTestRunner::class)
class RootFlowTest {

    companion object {
        lateinit var server: StandInServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StandIn.start()
        }
    }

    @get:Rule
    val rule = createEmptyComposeRule()

    /** Changes the served config and has the app fetch it, as it does at its start and on Retry. */
    private fun serve(change: () -> Unit) {
        // Waiting for the startup fetch first means it has already finished before the change, so
        // the fetch below is the one that reads the changed config.
        awaitStartupConfigFetch()
        change()
        val fetched = CountDownLatch(1)
        // The callback counts the latch down; await returns false after 10 s without it, and the
        // assert fails.
        AppConfigManager.fetchLatestConfig { fetched.countDown() }
        assertTrue(fetched.await(10, TimeUnit.SECONDS))
    }

    @After
    fun configBack() = serve {
        // Both values are restored through serve, so the app's fetched config matches the server's
        // again for the next test.
        server.setMaintenance(false)
        server.setUpdate(latestVersionCode = 4)
    }


    @Test
    fun theSplashRunsThenTheStartupGuestReachesMain() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("STREAM UNLIMITED")
            rule.waitForText("TRENDING PREMIERE")
            rule.onNodeWithText("Home").assertExists()
        }
    }

    @Test
    fun maintenanceShowsTheConfigTextsAndRetryMovesOnOnceItIsOff() {
        serve { server.setMaintenance(true) }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Under Scheduled Maintenance")
            rule.onNodeWithText("We are upgrading our streaming servers", substring = true).assertExists()
            // Only the server changes here; the app sees it through the fetch that Retry starts.
            server.setMaintenance(false)
            rule.onNodeWithText("Retry").performClick()
            rule.waitForText("TRENDING PREMIERE")
        }
    }

    @Test
    fun anOptionalUpdateIsDismissedWithLater() {
        serve { server.setUpdate(latestVersionCode = 5) }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Update Now")
            rule.onNodeWithText("Version 1.0.5", substring = true).assertExists()
            rule.onNodeWithText("Later").performClick()
            // Checked by polling, since the dialog goes away only on a later recomposition after
            // the click.
            rule.waitUntil(5_000) { !rule.shows("Update Now") }
        }
    }

    @Test
    fun aForcedUpdateHasNoLaterAndBackLeavesItUp() {
        serve { server.setUpdate(latestVersionCode = 5, force = true) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForText("Update Now")
            // A forced update shows no Later, and the back press below must leave the prompt
            // showing.
            assertFalse(rule.shows("Later"))
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.waitForIdle()
            assertTrue(rule.shows("Update Now"))
        }
    }
}
