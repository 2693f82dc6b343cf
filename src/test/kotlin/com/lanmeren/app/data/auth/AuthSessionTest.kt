/*
 * Checks the signed-in user that AuthManager exposes. A guest sign-in run on the main thread sets
 * currentUser, and signing out clears it again. toLanmerenUser turns a FirebaseUser into the app's
 * user, choosing its display name and guest flag from whether it is anonymous, its name and its
 * email.
 */
package com.lanmeren.app.data.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseUser
import com.lanmeren.app.testing.runOnMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AuthSessionTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun guestSignInAndSignOutChangeTheCurrentUser() {
        // signInAsGuest is a suspend call, so runOnMain runs it on the main dispatcher and idles
        // the paused looper until its Result is ready.
        val result = runOnMain { AuthManager.signInAsGuest() }
        val user = result.getOrThrow()
        assertTrue(user.isGuest)
        assertEquals("MR. Jordan", user.displayName)
        assertEquals(user, AuthManager.currentUser.value)

        runOnMain { AuthManager.signOut(context) }
        // The cleared user is checked only after the main looper is idled, so anything signOut
        // posted to the main thread has run before the assertion.
        ShadowLooper.idleMainLooper()
        assertNull(AuthManager.currentUser.value)
    }

    @Test
    fun toLanmerenUserNamesAnonymousAndEmailUsers() {
        // Going by these cases, the arguments are an id, the anonymous flag, a name, an email and
        // a last value left null; an anonymous user counts as a guest and gets the bundled avatar
        // asset as its photo.
        val anonymous = FirebaseUser("a1", true, null, null, null).toLanmerenUser()
        assertEquals("MR. Jordan", anonymous.displayName)
        assertTrue(anonymous.isGuest)
        assertEquals("file:///android_asset/profile_avatar.png", anonymous.getPhotoUrl())

        // With no name given, the display name is the part of the email before the @ sign, and the
        // user is not a guest.
        val byEmail = FirebaseUser("e1", false, null, "ada.lovelace@mail.example", null).toLanmerenUser()
        assertEquals("ada.lovelace", byEmail.displayName)
        assertFalse(byEmail.isGuest)

        // A given name wins over the email, and with neither one a generic member name is used.
        assertEquals("Ada", FirebaseUser("n1", false, "Ada", "ada@mail.example", null).toLanmerenUser().displayName)
        assertEquals("LanmeRen Member", FirebaseUser("x1", false, null, null, null).toLanmerenUser().displayName)
    }
}
