/*
 * Top-level envelope for the operating call, made of a numeric code, an optional message and
 * nested data.
 */
package com.lanmeren.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so Kotlin generates a no-arg constructor and code stays 0 when
 * absent.
 */
data class UpstreamOperatingResponse(
    @SerializedName("code")
    val code: Int = 0,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("data")
    val data: UpstreamOperatingData? = null
)
