/*
 * Holds one cast member's name with optional character, role and avatar details.
 */
package com.lanmeren.app.data.model

data class CastPerson(
    val name: String = "",
    val character: String? = null,
    val role: String? = null,
    val avatarUrl: String? = null,
    val avatar: ImageInfo? = null
)
