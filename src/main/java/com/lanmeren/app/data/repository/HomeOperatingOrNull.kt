/*
 * Gives callers a nullable home response from nativeApi.getHome, so they test for null instead of
 * catching.
 */
package com.lanmeren.app.data.repository

import com.lanmeren.app.data.model.UpstreamOperatingResponse

internal suspend fun MovieRepository.homeOperatingOrNull(): UpstreamOperatingResponse? =
    // Fetch the home feed; any failure yields null.
    runCatching { nativeApi.getHome() }.getOrNull()
