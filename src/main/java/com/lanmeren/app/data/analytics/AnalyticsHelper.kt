/*
 * Sends the app's analytics events: screen views per tab, opened titles, plays, logins and
 * sign-outs, each with its values, to Firebase Analytics.
 */
package com.lanmeren.app.data.analytics

import androidx.core.os.bundleOf
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics

/**
 * Wraps one Firebase Analytics instance, created lazily on the first call. Each method sends a
 * single named event with a bundle of its values, and the login and sign-out methods also set or
 * clear the user ID around their events.
 */
object AnalyticsHelper {

    private val analytics by lazy { Firebase.analytics }

    fun logScreenView(screenName: String) {
        analytics.logEvent("screen_view", bundleOf("screen_name" to screenName))
    }

    fun logMovieClick(movieId: String, movieTitle: String, category: String) {
        analytics.logEvent(
            "select_content",
            bundleOf("item_id" to movieId, "item_name" to movieTitle, "content_type" to category)
        )
    }

    /**
     * content_type is "short_tv" when isTv is true and "video" otherwise; season and episode go
     * into the bundle as numbers.
     */
    fun logPlayMedia(subjectId: String, title: String, season: Int, episode: Int, isTv: Boolean) {
        analytics.logEvent(
            "play_media",
            bundleOf(
                "item_id" to subjectId,
                "item_name" to title,
                "season" to season,
                "episode" to episode,
                "content_type" to if (isTv) "short_tv" else "video"
            )
        )
    }

    fun logLogin(method: String, uid: String) {
        analytics.setUserId(uid)
        analytics.logEvent("login", bundleOf("method" to method))
    }

    /**
     * The event is sent before the user ID is cleared, so it is still tied to the signed-in user.
     */
    fun logSignOut() {
        analytics.logEvent("sign_out", null)
        analytics.setUserId(null)
    }
}
