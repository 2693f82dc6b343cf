package com.lanmeren.app.data.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The only test of its class, which surefire runs in a JVM of its own, so the AuthManager.init it
 * sees is the start-up's first one.
 */
@RunWith(RobolectricTestRunner::class)
class AuthManagerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun initPublishesAndSavesALocalGuestThenTheFirebaseGuestAndASecondInitKeepsThem() {
        // LanmerenApplication.onCreate has run AuthManager.init before the test.
        val prefs = context.getSharedPreferences("lanmeren_auth_prefs", Context.MODE_PRIVATE)
        val guest = AuthManager.currentUser.value!!
        assertTrue(guest.uid.startsWith("guest_"))
        assertEquals("Jordan Vale", guest.displayName)
        assertEquals(guest.uid, prefs.getString("key_guest_uid", null))
        assertTrue(prefs.getBoolean("key_is_guest", false))

        // The anonymous Firebase sign-in that init started reaches its auth listener.
        ShadowLooper.idleMainLooper()
        val firebaseGuest = AuthManager.currentUser.value!!
        assertEquals(FirebaseAuth.getInstance().currentUser!!.uid, firebaseGuest.uid)
        assertEquals("MR. Jordan", firebaseGuest.displayName)
        assertTrue(firebaseGuest.isGuest)

        AuthManager.init(context)
        ShadowLooper.idleMainLooper()
        assertEquals(firebaseGuest, AuthManager.currentUser.value)
        assertEquals(guest.uid, prefs.getString("key_guest_uid", null))
    }
}
