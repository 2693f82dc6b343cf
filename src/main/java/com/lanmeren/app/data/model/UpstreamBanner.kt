/*
 * Wraps an optional list of banner subject wrappers, which is null when the JSON has no items.
 */
package com.lanmeren.app.data.model

import com.google.gson.annotations.SerializedName

data class UpstreamBanner(
    @SerializedName("items") val items: List<UpstreamSubjectWrapper>? = null
)
