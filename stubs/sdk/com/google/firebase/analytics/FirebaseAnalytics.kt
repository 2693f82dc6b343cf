/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, not served here). The
 * analytics service isn't rebuilt: each event, with its parameters, and each user id is written to
 * the log under the tag "FirebaseAnalytics", where it can be read.
 */
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log
import com.google.firebase.Firebase

class FirebaseAnalytics internal constructor() {

    fun logEvent(name: String, params: Bundle?) {
        val values = params?.keySet()?.sorted()?.joinToString(", ") { "$it=${params.get(it)}" }.orEmpty()
        Log.i(TAG, "event $name {$values}")
    }

    fun setUserId(id: String?) {
        Log.i(TAG, "user $id")
    }

    internal companion object {
        const val TAG = "FirebaseAnalytics"
        val instance by lazy { FirebaseAnalytics() }
    }
}

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.instance
