package com.lanmeren.app

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import com.lanmeren.app.testing.StandIn
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The app's start here, where Robolectric is the host (README): the stand-in server comes up, then
 * Android's start of the app (LanmerenApplication, then the launcher activity MainActivity); once the
 * splash has passed and the home feed has loaded, it prints the texts the screen shows. Named so that
 * the test run leaves it out; run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            println("Stand-in server at " + StandIn.start().baseUrl)
        }
    }

    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(30_000) { rule.onAllNodesWithText("STREAM UNLIMITED").fetchSemanticsNodes().isEmpty() }
            rule.waitUntil(30_000) { rule.onAllNodesWithText("TRENDING PREMIERE", substring = true).fetchSemanticsNodes().isNotEmpty() }
            rule.waitForIdle()
            println("The screen shows:")
            texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            node.children.flatMap(::texts)
}
