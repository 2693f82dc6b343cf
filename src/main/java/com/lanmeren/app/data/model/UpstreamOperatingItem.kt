/*
 * Gson model for one operating entry; every field is nullable and defaults to null, so missing
 * JSON keys just stay null.
 */
package com.lanmeren.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Subjects and banner are nested objects that Gson parses in the same pass, and each may be
 * absent.
 */
data class UpstreamOperatingItem(
    @SerializedName("opId")
    val opId: String? = null,
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("type")
    val type: String? = null,
    @SerializedName("subjects")
    val subjects: List<UpstreamSubjectWrapper>? = null,
    @SerializedName("banner")
    val banner: UpstreamBanner? = null,
    @SerializedName("genreTopId")
    val genreTopId: String? = null,
    @SerializedName("detailPath")
    val detailPath: String? = null,
    @SerializedName("url")
    val url: String? = null
)
