/*
 * Models one stream source parsed from JSON and derives playUrl, the address to load, by choosing
 * between playback_url and url.
 */
package com.lanmeren.app.data.model

import com.google.gson.annotations.SerializedName
import com.lanmeren.app.data.api.ApiClient

data class StreamSource(
    @SerializedName("url") val url: String = "",
    @SerializedName("playback_url") val playbackUrl: String? = null,
    @SerializedName("referer") val referer: String? = null,
    @SerializedName("quality") val quality: String = "Auto",
    @SerializedName("resolution") val resolution: Any? = null,
    @SerializedName("format") val format: String = "MP4",
    @SerializedName("size") val size: String? = null
) {
    /**
     * The URL the player should actually load:
     *  - If the backend gave a relative playback_url, it is prefixed with the
     *    API base URL.
     *  - If the backend gave an absolute http URL, use it as is.
     *  - Otherwise fall back to the raw `url`.
     */
    val playUrl: String
        get() = when {
            // A null or empty playbackUrl falls back to url, which defaults to an empty string.
            playbackUrl.isNullOrEmpty() -> url
            // This prefix test also accepts https; a value such as /s/1 reaches the else branch,
            // where trimEnd stops a trailing base slash from doubling.
            playbackUrl.startsWith("http") -> playbackUrl
            else -> ApiClient.BASE_URL.trimEnd('/') + playbackUrl
        }
}
