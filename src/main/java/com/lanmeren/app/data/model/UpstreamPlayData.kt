/*
 * Gson model of playback data, with stream and HLS lists plus access flags.
 */
package com.lanmeren.app.data.model

import com.google.gson.annotations.SerializedName

data class UpstreamPlayData(
    @SerializedName("hasResource")
    val hasResource: Boolean = false,
    @SerializedName("streams")
    val streams: List<UpstreamStreamItem>? = null,
    @SerializedName("hls")
    val hls: List<UpstreamStreamItem>? = null,
    @SerializedName("freeNum")
    val freeNum: Any? = null,
    @SerializedName("limited")
    val limited: Boolean = false
)
