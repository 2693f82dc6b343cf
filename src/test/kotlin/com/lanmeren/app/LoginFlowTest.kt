/*
 * Runs MainActivity under Robolectric against the server that StandIn.start brings up once for the
 * class, and covers signing out and each way back in. Sign-in state lives in
 * AuthManager.currentUser and carries from one test to the next within the class. For that reason
 * every test first calls signOut, which reaches the main feed from either state before using the
 * profile card. Google sign-in is answered by taking the activity-for-result request from the
 * activity's shadow and feeding a result code and extras back to it.
 */
package com.lanmeren.app

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lanmeren.app.data.auth.AuthManager
import com.lanmeren.app.testing.StandIn
import com.lanmeren.app.testing.shows
import com.lanmeren.app.testing.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sign-out from the profile card, and each way back in from the login screen. */
@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Started once before any test in the class; every launch in the class talks to the
            // same server.
            StandIn.start()
        }
    }

    /**
     * The empty rule sets no content of its own; it finds the composition of whichever activity
     * ActivityScenario launches.
     */
    @get:Rule
    val rule = createEmptyComposeRule()


    /** From the main screen, signs out through the profile card and lands on the login screen. */
    private fun signOut() {
        // A test before this one in the class may have ended signed out, on the login screen.
        rule.waitUntil(20_000) { rule.shows("TRENDING PREMIERE") || rule.shows("Continue as Guest") }
        // On the login screen, continuing as guest first reaches the main feed, where the account
        // button is.
        if (!rule.shows("TRENDING PREMIERE")) {
            rule.onNodeWithText("Continue as Guest").performClick()
            rule.waitForText("TRENDING PREMIERE")
        }
        // The account button shows a guest's icon, or a Google user's initial (these users have no photo).
        val user = AuthManager.currentUser.value!!
        // The account button shows different content for each kind of user: a guest's icon is
        // found by its "Profile" description, and anyone else by the uppercased first letter of
        // the display name, e.g. "a…" gives "A".
        if (user.isGuest) {
            rule.onNodeWithContentDescription("Profile").performClick()
        } else {
            rule.onNodeWithText(user.displayName!!.take(1).uppercase()).performClick()
        }
        // onAllNodesWithText with onFirst does not fail when more than one node carries the text,
        // as onNodeWithText would.
        rule.onAllNodesWithText("Sign Out").onFirst().performClick()
        rule.waitForText("Continue as Guest")
        // Signing out leaves currentUser null, not a fresh guest.
        assertEquals(null, AuthManager.currentUser.value)
    }

    /**
     * Polls for up to 10 s because the click starts the sign-in request asynchronously; peek
     * leaves the request queued so the block below can take it.
     */
    private fun answerGoogleSignIn(scenario: ActivityScenario<MainActivity>, resultCode: Int, data: Intent?) {
        rule.waitUntil(10_000) {
            var asked = false
            scenario.onActivity { asked = shadowOf(it).peekNextStartedActivityForResult() != null }
            asked
        }
        scenario.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            // The request must be Google's sign-in intent; receiveResult then hands the activity
            // the given code and data as the result of that request.
            assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", request.intent.action)
            shadowOf(it).receiveResult(request.intent, resultCode, data)
        }
    }

    @Test
    fun signOutFromTheProfileCardThenContinueAsGuest() {
        ActivityScenario.launch(MainActivity::class.java).use {
            signOut()
            rule.onNodeWithText("Continue as Guest").performClick()
            rule.waitForText("TRENDING PREMIERE")
            // Continuing as guest after a sign-out publishes a guest user again.
            assertTrue(AuthManager.currentUser.value!!.isGuest)
        }
    }

    @Test
    fun googleSignInWithoutACredentialProviderGoesThroughGoogleSignInAndReachesMainWithThatUser() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            signOut()
            rule.onNodeWithText("Continue with Google").performClick()
            // The extras carry the account's email and display name, which the asserts below
            // expect to find on the published user.
            answerGoogleSignIn(
                scenario, Activity.RESULT_OK,
                Intent().putExtra("email", "ada.lovelace@mail.example").putExtra("displayName", "Ada Lovelace")
            )
            rule.waitForText("TRENDING PREMIERE")
            val user = AuthManager.currentUser.value!!
            assertEquals("Ada Lovelace", user.displayName)
            assertEquals("ada.lovelace@mail.example", user.email)
            assertFalse(user.isGuest)
        }
    }

    @Test
    fun aCancelledGoogleSignInStaysOnLoginWithNoError() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            signOut()
            rule.onNodeWithText("Continue with Google").performClick()
            answerGoogleSignIn(scenario, Activity.RESULT_CANCELED, null)
            // After a cancel the Google button stays up; waitForIdle lets any pending
            // recomposition finish before the two error texts are checked as absent.
            rule.waitUntil(5_000) { rule.shows("Continue with Google") }
            rule.waitForIdle()
            assertFalse(rule.shows("Sign-in could not"))
            assertFalse(rule.shows("Please try again"))
            assertEquals(null, AuthManager.currentUser.value)
        }
    }

    @Test
    fun theTelegramHelpLinkOpensTelegram() {
        ActivityScenario.launch(MainActivity::class.java).use {
            signOut()
            rule.onNodeWithText("Need help? Join LanmeRen Telegram").performClick()
            // The link starts an activity the application's shadow records; its data must be the
            // tg: deep link.
            val opened = shadowOf(ApplicationProvider.getApplicationContext<LanmerenApplication>()).nextStartedActivity
            assertEquals("tg://resolve?domain=example_channel", opened.dataString)
        }
    }
}
