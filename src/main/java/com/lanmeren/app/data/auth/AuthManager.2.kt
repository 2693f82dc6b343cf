/*
 * Converts a Firebase user into a LanmerenUser, marking anonymous users as guests with a fixed name,
 * while others fall back to their email prefix.
 */
package com.lanmeren.app.data.auth

import com.google.firebase.auth.FirebaseUser

fun FirebaseUser.toLanmerenUser() = LanmerenUser(
    uid = uid,
    displayName = if (isAnonymous) "MR. Jordan" else (
        displayName ?: email?.substringBefore("@") ?: "LanmeRen Member"
    ),
    email = email,
    photoUrl = photoUrl?.toString(),
    isGuest = isAnonymous
)
