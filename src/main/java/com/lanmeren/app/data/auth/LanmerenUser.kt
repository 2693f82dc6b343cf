/*
 * Immutable user profile whose photoUrl stays private, so callers can read it only through
 * getPhotoUrl, which overrides it for guests.
 */
package com.lanmeren.app.data.auth

data class LanmerenUser(
    val uid: String,
    val displayName: String?,
    val email: String?,
    private val photoUrl: String?,
    val isGuest: Boolean = false
) {
    // Guests always get the bundled avatar instead of their stored photo
    fun getPhotoUrl(): String? =
        if (isGuest) "file:///android_asset/profile_avatar.png" else photoUrl
}
