/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served here). Sign-in
 * services are not rebuilt: this keeps one signed-in user in memory for the process. Anonymous
 * sign-in gives a new anonymous user, a Google credential gives the user its ID token names, and
 * sign-out clears the user; every change is told to the auth-state listeners on the main thread.
 */
package com.google.firebase.auth

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.google.android.gms.tasks.Task
import org.json.JSONObject
import java.util.UUID

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    var currentUser: FirebaseUser? = null
        private set

    private val listeners = mutableListOf<AuthStateListener>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** As in Firebase, a new listener is also told the current state once. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        mainHandler.post { listener.onAuthStateChanged(this) }
    }

    fun signInAnonymously(): Task<AuthResult> =
        signIn(FirebaseUser(UUID.randomUUID().toString(), true, null, null, null))

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val claims = credential.idToken?.let(::tokenClaims)
            ?: return Task.forException(IllegalArgumentException("The supplied auth credential is malformed"))
        val subject = claims.optString("sub").ifEmpty { null }
            ?: return Task.forException(IllegalArgumentException("The ID token names no user"))
        return signIn(
            FirebaseUser(
                uid = "google_$subject",
                isAnonymous = false,
                displayName = claims.optString("name").ifEmpty { null },
                email = claims.optString("email").ifEmpty { null },
                photoUrl = claims.optString("picture").ifEmpty { null }?.let(Uri::parse)
            )
        )
    }

    fun signOut() {
        if (currentUser == null) return
        currentUser = null
        notifyListeners()
    }

    private fun signIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        notifyListeners()
        return Task.forResult(AuthResult(user))
    }

    private fun notifyListeners() {
        listeners.toList().forEach { listener -> mainHandler.post { listener.onAuthStateChanged(this) } }
    }

    /** The claims of a JWT's payload (its middle, base64url part), or null when it isn't one. */
    private fun tokenClaims(idToken: String): JSONObject? {
        val parts = idToken.split('.')
        if (parts.size != 3) return null
        return try {
            JSONObject(String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        private val defaultInstance by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = defaultInstance
    }
}

class FirebaseUser(
    val uid: String,
    val isAnonymous: Boolean,
    val displayName: String?,
    val email: String?,
    val photoUrl: Uri?
)

class AuthResult(val user: FirebaseUser?)

open class AuthCredential internal constructor(internal val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
}
