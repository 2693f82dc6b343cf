package com.lanmeren.app.data.model

import com.google.gson.annotations.SerializedName

data class UpstreamDomainResponse(
    @SerializedName("code") val code: Int = 0,
    @SerializedName("data") val data: String? = null
)
