/*
 * Stand-in for Google Sign-In (com.google.android.gms:play-services-auth, not served here). Sign-in
 * services are not rebuilt: the sign-in intent names the Play services account picker, which this
 * machine lacks, and whoever answers it (a test, or a person driving the app) returns RESULT_OK with
 * the chosen account's "email" and, if any, "displayName" extras. getSignedInAccountFromIntent turns
 * that answer into an account whose ID token is an unsigned JWT naming the account, the form the
 * Firebase stand-in reads; an answer with no account fails with SIGN_IN_CANCELLED (12501).
 */
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import android.util.Base64
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import org.json.JSONObject

class GoogleSignInOptions private constructor() {

    class Builder(@Suppress("UNUSED_PARAMETER") options: GoogleSignInOptions) {
        fun requestIdToken(serverClientId: String) = this
        fun requestEmail() = this
        fun build() = GoogleSignInOptions()
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}

class GoogleSignInAccount(val idToken: String?)

class GoogleSignInClient internal constructor() {

    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage("com.google.android.gms")

    fun signOut(): Task<Void?> = Task.forResult(null)
}

object GoogleSignIn {
    private const val SIGN_IN_CANCELLED = 12501

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient()

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra("email")
            ?: return Task.forException(ApiException(SIGN_IN_CANCELLED))
        val claims = JSONObject().put("sub", email.lowercase().hashCode().toUInt().toString()).put("email", email)
        data.getStringExtra("displayName")?.let { claims.put("name", it) }
        return Task.forResult(GoogleSignInAccount(unsignedJwt(claims)))
    }

    private fun unsignedJwt(claims: JSONObject): String {
        fun part(json: String) =
            Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        return part("""{"alg":"none"}""") + "." + part(claims.toString()) + "."
    }
}
