/*
 * The application class the manifest names. It starts the process-wide services before any screen
 * shows: OneSignal push, the signed-in user and the remote config. Its scope outlives every screen,
 * so work started there (the Google token upload from the login screen) is not cancelled when a
 * composition goes away.
 */
package com.lanmeren.app

import android.app.Application
import com.lanmeren.app.data.auth.AuthManager
import com.lanmeren.app.data.config.AppConfigManager
import com.onesignal.OneSignal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class LanmerenApplication : Application() {

    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate() {
        super.onCreate()
        // OneSignal first: AuthManager.init logs the user in to it.
        OneSignal.initWithContext(this, getString(R.string.onesignal_app_id))
        AuthManager.init(this)
        AppConfigManager.initialize(this)
    }

    /** Hands a Google ID token to Firebase through AuthManager; true when the user is signed in. */
    suspend fun uploadPendingGoogleIdToken(idToken: String): Boolean =
        AuthManager.signInWithFirebaseIdToken(idToken).isSuccess
}
