/*
 * Gson model of one catalog section, whose children are plain strings rather than nested sections.
 */
package com.lanmeren.app.data.model

import com.google.gson.annotations.SerializedName

data class CatalogSection(
    @SerializedName("id") val id: String = "",
    @SerializedName("title") val title: String = "",
    @SerializedName("group") val group: String? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("items") val items: List<MovieItem> = emptyList(),
    @SerializedName("children") val children: List<String> = emptyList()
)
