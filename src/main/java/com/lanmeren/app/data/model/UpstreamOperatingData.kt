/*
 * Gson payload holding an optional operating list; a missing key leaves it null.
 */
package com.lanmeren.app.data.model

import com.google.gson.annotations.SerializedName

data class UpstreamOperatingData(
    @SerializedName("operatingList")
    val operatingList: List<UpstreamOperatingItem>? = null
)
