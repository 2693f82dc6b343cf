/*
 * Envelope for the play call, pairing a numeric status code with optional UpstreamPlayData.
 */
package com.lanmeren.app.data.model

import com.google.gson.annotations.SerializedName

data class UpstreamPlayResponse(
    @SerializedName("code")
    val code: Int = 0,
    @SerializedName("data")
    val data: UpstreamPlayData? = null
)
