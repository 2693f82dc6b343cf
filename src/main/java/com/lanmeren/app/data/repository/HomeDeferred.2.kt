/*
 * Fetches the upstream home feed, turning any thrown error into null.
 */
package com.lanmeren.app.data.repository

import com.lanmeren.app.data.model.UpstreamOperatingResponse

// ---- Internal helpers ----

suspend fun MovieRepository.homeDeferred(): UpstreamOperatingResponse? {
    return try { nativeApi.getHome() } catch (_: Throwable) { null }
}
