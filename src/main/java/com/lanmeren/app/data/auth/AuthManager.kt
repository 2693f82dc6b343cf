/*
 * Keeps one app-wide signed-in user in a StateFlow and keeps it in step with Firebase Auth, a
 * small SharedPreferences store and OneSignal. init must run first: it stores the application
 * context that every preferences call needs, publishes a user at once (Firebase user, restored
 * guest or a fresh local guest), registers an auth listener and starts anonymous sign-in. Later
 * Firebase changes arrive through that listener and replace the published user. The Google, guest
 * and sign-out paths each write the preferences, the flow and the OneSignal login together, so
 * they stay consistent.
 */
package com.lanmeren.app.data.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.lanmeren.app.data.analytics.AnalyticsHelper
import com.onesignal.OneSignal
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * A single process-wide instance, so the flow, the stored context and the init guard are shared by
 * every caller.
 */
object AuthManager {

    private val auth: FirebaseAuth by lazy { FirebaseAuth.getInstance() }
    private const val PREFS_NAME = "lanmeren_auth_prefs"
    private const val KEY_IS_GUEST = "key_is_guest"
    private const val KEY_GUEST_UID = "key_guest_uid"
    private const val KEY_GUEST_NAME = "key_guest_name"

    /**
     * Starts as null and stays null until init or a sign-in call sets it; collectors should treat
     * null as signed out.
     */
    private val _currentUser = MutableStateFlow<LanmerenUser?>(null)
    val currentUser: StateFlow<LanmerenUser?> = _currentUser.asStateFlow()

    /**
     * Set by init and never cleared; until then the persistence helpers find no preferences and do
     * nothing.
     */
    private var appContext: Context? = null

    /**
     * An explicit context takes priority over the stored one; with neither, callers get null and
     * every chained edit is skipped without an error.
     */
    private fun getPrefs(context: Context? = null): SharedPreferences? {
        val ctx = context ?: appContext ?: return null
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    private fun persistGuestUser(user: LanmerenUser) {
        // Uses apply, so the write finishes in the background and this call does not block.
        getPrefs()?.edit()
            ?.putBoolean(KEY_IS_GUEST, true)
            ?.putString(KEY_GUEST_UID, user.uid)
            ?.putString(KEY_GUEST_NAME, user.displayName ?: "Jordan Vale")
            ?.apply()
    }

    /**
     * Removes every key in the file, including the guest flag, so restorePersistedGuest returns
     * null afterwards.
     */
    private fun clearPersistedAuth() {
        getPrefs()?.edit()?.clear()?.apply()
    }

    /**
     * Returns a user only when the guest flag is true; a missing uid is replaced by a new
     * time-based one.
     */
    private fun restorePersistedGuest(): LanmerenUser? {
        val prefs = getPrefs() ?: return null
        if (!prefs.getBoolean(KEY_IS_GUEST, false)) return null
        val uid = prefs.getString(KEY_GUEST_UID, null) ?: "guest_${System.currentTimeMillis()}"
        prefs.getString(KEY_GUEST_NAME, null)
        // The display name is always the literal here, not the stored name, and the email and
        // photo fields are null.
        return LanmerenUser(uid, "Jordan Vale", null, null, true)
    }

    fun init(context: Context) {
        // Runs before the guard, so a repeat call still replaces the stored context with the newer
        // application context.
        appContext = context.applicationContext
        // Makes init run once: a second call would register a second auth listener and start
        // another anonymous sign-in.
        if (isInitialized) return
        isInitialized = true

        val firebaseUser = auth.currentUser
        if (firebaseUser != null) {
            val user = firebaseUser.toLanmerenUser()
            _currentUser.value = user
            // Records the guest flag of the restored Firebase user, so a later restore reads the
            // correct value.
            getPrefs()?.edit()?.putBoolean(KEY_IS_GUEST, user.isGuest)?.apply()
            OneSignal.login(firebaseUser.uid)
        } else {
            val persisted = restorePersistedGuest()
            if (persisted != null) {
                _currentUser.value = persisted
                OneSignal.login(persisted.uid)
            } else {
                // Create a local guest user immediately
                val guestUser = LanmerenUser(
                    "guest_${System.currentTimeMillis()}",
                    "Jordan Vale",
                    null,
                    null,
                    true
                )
                // Saving before publishing means a restart restores this same uid instead of
                // making a new one.
                persistGuestUser(guestUser)
                _currentUser.value = guestUser
                OneSignal.login(guestUser.uid)
            }
        }
        // Each Firebase auth change updates the flow; with no Firebase user, a stored guest is
        // kept, and the flow becomes null only when no guest is stored.
        auth.addAuthStateListener { fb ->
            val u = fb.currentUser
            if (u != null) {
                val user = u.toLanmerenUser()
                _currentUser.value = user
                getPrefs()?.edit()?.putBoolean(KEY_IS_GUEST, user.isGuest)?.apply()
                OneSignal.login(u.uid)
            } else {
                val persisted = restorePersistedGuest()
                if (persisted != null) {
                    _currentUser.value = persisted
                } else {
                    _currentUser.value = null
                    OneSignal.logout()
                }
            }
        }

        // If no Firebase user yet, sign in anonymously.
        // The local guest user is already set above.
        if (auth.currentUser == null) {
            // The task result is not awaited; on success the listener publishes the Firebase
            // anonymous user, whose uid replaces the time-based local one.
            auth.signInAnonymously()
        }
    }

    /**
     * Declared after init but still set to false before init runs, because it is a property of the
     * object.
     */
    private var isInitialized = false

    fun getWebClientId(context: Context): String? {
        // Looks up the resource by name at runtime, so a build without that string gives 0 rather
        // than a compile error.
        val resId = context.resources.getIdentifier("default_web_client_id", "string", context.packageName)
        if (resId != 0) {
            val resStr = context.getString(resId)
            if (resStr.isNotBlank()) return resStr
        }
        val fb = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
        if (fb.isNotBlank()) return fb
        return null
    }

    /**
     * Trades a Google ID token for a Firebase session and turns any thrown error into a failed
     * Result instead of letting it escape.
     */
    suspend fun signInWithFirebaseIdToken(idToken: String): Result<LanmerenUser> {
        return try {
            val firebaseCredential = GoogleAuthProvider.getCredential(idToken, null)

            // Bridges the Firebase Task to the coroutine: success resumes with the AuthResult and
            // failure resumes by throwing, which the catch below turns into a Result.
            val authResult = suspendCancellableCoroutine<AuthResult> { cont ->
                auth.signInWithCredential(firebaseCredential)
                    .addOnSuccessListener { cont.resume(it) }
                    .addOnFailureListener { cont.resumeWithException(it) }
            }

            val firebaseUser = authResult.user
                ?: return Result.failure(IllegalStateException("Firebase User is null after sign in"))
            val user = firebaseUser.toLanmerenUser()
            // Clearing first and then writing false removes the guest uid and name, so a later
            // sign-out cannot bring back the old guest.
            clearPersistedAuth()
            getPrefs()?.edit()?.putBoolean(KEY_IS_GUEST, false)?.apply()
            _currentUser.value = user
            OneSignal.login(user.uid)
            AnalyticsHelper.logLogin("google", user.uid)
            Result.success(user)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun getGoogleSignInIntent(context: Context): Intent? {
        // With no client id there is no intent, and the caller gets null.
        val webClientId = getWebClientId(context) ?: return null
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(webClientId)
            .requestEmail()
            .build()
        return GoogleSignIn.getClient(context, gso).signInIntent
    }

    /**
     * Asks Credential Manager for a Google credential, then passes its ID token to
     * signInWithFirebaseIdToken and returns that Result unchanged.
     */
    suspend fun signInWithGoogle(activity: Activity): Result<LanmerenUser> {
        return try {
            val webClientId = getWebClientId(activity)
            if (webClientId.isNullOrBlank()) {
                return Result.failure(IllegalStateException(
                    "Google Web Client ID not configured. Please enable Google Sign-In in Firebase Console."
                ))
            }

            val credentialManager = CredentialManager.create(activity)

            // Offer both Sign In With Google and Google ID token options
            val signInWithGoogleOption = GetSignInWithGoogleOption.Builder(webClientId).build()
            // setFilterByAuthorizedAccounts(false) also offers accounts that have not signed in to
            // the app before, and auto-select is off, so the user always chooses.
            val googleIdOption = GetGoogleIdOption.Builder()
                    .setFilterByAuthorizedAccounts(false)
                    .setServerClientId(webClientId)
                    .setAutoSelectEnabled(false)
                    .build()
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(signInWithGoogleOption)
                .addCredentialOption(googleIdOption)
                .build()

            val result = credentialManager.getCredential(activity, request)
            val credential = result.credential

            // Both the plain ID-token type and the Sign In With Google type carry a token in the
            // same form, so both are read with createFrom.
            if (credential is CustomCredential &&
                (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL ||
                 credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL)) {
                val googleCredential = GoogleIdTokenCredential.createFrom(credential.data)
                val idToken = googleCredential.idToken
                signInWithFirebaseIdToken(idToken)
            } else {
                Result.failure(IllegalStateException("No valid Google credential returned: ${credential.javaClass.name}"))
            }
        } catch (e: GetCredentialCancellationException) {
            // This catch must stay above the general one, or a cancellation would be returned with
            // its original exception instead of this message.
            Result.failure(Exception("Sign in cancelled"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Always returns success: if Firebase anonymous sign-in fails, a local guest is created and
     * returned in its place.
     */
    suspend fun signInAsGuest(): Result<LanmerenUser> {
        return try {
            val authResult = suspendCancellableCoroutine<AuthResult> { cont ->
                auth.signInAnonymously()
                    .addOnSuccessListener { cont.resume(it) }
                    .addOnFailureListener { cont.resumeWithException(it) }
            }
            // A null Firebase user also falls back to a new local guest with a time-based uid.
            val user = authResult.user?.toLanmerenUser()
                ?: LanmerenUser(
                    "guest_${System.currentTimeMillis()}",
                    "Jordan Vale",
                    null,
                    null,
                    true
                )
            persistGuestUser(user)
            _currentUser.value = user
            OneSignal.login(user.uid)
            AnalyticsHelper.logLogin("guest", user.uid)
            Result.success(user)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Even if Firebase anonymous auth fails, allow local guest
            val localGuest = LanmerenUser(
                "guest_${System.currentTimeMillis()}",
                "Jordan Vale",
                null,
                null,
                true
            )
            persistGuestUser(localGuest)
            _currentUser.value = localGuest
            OneSignal.login(localGuest.uid)
            // A separate analytics label tells a local-only guest apart from a Firebase anonymous
            // one.
            AnalyticsHelper.logLogin("guest_local", localGuest.uid)
            Result.success(localGuest)
        }
    }

    /**
     * The order matters: preferences are cleared before auth.signOut, so when the listener runs it
     * finds no stored guest and publishes null.
     */
    suspend fun signOut(context: Context) {
        try {
            // 1. Clear persisted auth state
            clearPersistedAuth()
            
            // 2. Firebase sign out
            auth.signOut()
            
            // 3. Clear CredentialManager state
            try {
                // A device without a credential provider throws here; the later steps still run.
                val credentialManager = CredentialManager.create(context)
                val clearRequest = ClearCredentialStateRequest()
                credentialManager.clearCredentialState(clearRequest)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            
            // 4. GoogleSignInClient sign out
            try {
                // This step has its own try too, so a Google sign-out failure does not stop the
                // later steps.
                val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .build()
                GoogleSignIn.getClient(context, gso).signOut()
            } catch (e: Exception) {
                // Ignore
            }
            
            // 5. Clear OneSignal login
            OneSignal.logout()
            
            // 6. Log analytics
            AnalyticsHelper.logSignOut()
            
            // 7. Update local state
            _currentUser.value = null
        } catch (e: Exception) {
            // Errors are only printed; the caller cannot tell that sign-out did not finish.
            e.printStackTrace()
        }
    }
}

/**
 * Converts a Firebase user into a LanmerenUser, marking anonymous users as guests with a fixed name,
 * while others fall back to their email prefix.
 */
fun FirebaseUser.toLanmerenUser() = LanmerenUser(
    uid = uid,
    displayName = if (isAnonymous) "MR. Jordan" else (
        displayName ?: email?.substringBefore("@") ?: "LanmeRen Member"
    ),
    email = email,
    photoUrl = photoUrl?.toString(),
    isGuest = isAnonymous
)
