/*
 * Maps a Gson-parsed movie or series record whose fields may arrive under differing JSON keys.
 * Alternate names let either key spelling fill a field. Computed properties then settle on one
 * title, poster, rating and id.
 */
package com.lanmeren.app.data.model

import com.google.gson.annotations.SerializedName

data class MovieItem(
    @SerializedName("subject_id") val subjectId: String? = null,
    @SerializedName("id") val id: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("poster_url") val posterUrl: String? = null,
    @SerializedName("cover_url") val coverUrl: String? = null,
    @SerializedName("cover") val cover: String? = null,
    @SerializedName("slug") val slug: String? = null,
    @SerializedName(value = "rating", alternate = ["imdbRatingValue"]) val rating: Any? = null,
    @SerializedName("genre") val genre: String? = null,
    @SerializedName("year") val year: String? = null,
    @SerializedName(value = "release_date", alternate = ["releaseDate"]) val releaseDate: String? = null,
    @SerializedName("summary") val summary: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName(value = "badge", alternate = ["corner"]) val badge: String? = null,
    @SerializedName(value = "subject_type", alternate = ["subjectType"]) val subjectType: Int? = null
) {
    /**
     * True only when subjectType is 7; a null subjectType gives false.
     */
    val isShortTv: Boolean 
        get() = subjectType != null && subjectType == 7
    /**
     * Prefers title over name, trims surrounding whitespace, and uses "Untitled" when both are
     * null.
     */
    val displayTitle: String get() = (title ?: name ?: "Untitled").trim()
    /**
     * First non-null of posterUrl, coverUrl and cover; an empty string when all are null.
     */
    val displayPoster: String get() = posterUrl ?: coverUrl ?: cover ?: ""
    /**
     * The rating may be numeric or text: a number gets one decimal place (8 becomes "8.0" in
     * dot-decimal locales), a string passes unchanged, and anything else gives an empty string.
     */
    val displayRating: String get() = when (val r = rating) {
        is Number -> "%.1f".format(r.toDouble())
        is String -> r
        else -> ""
    }
    /**
     * Prefers subjectId, then id; an empty string when both are null.
     */
    val actualId: String get() = subjectId ?: id ?: ""
    /**
     * Uses slug when present, otherwise the resolved id, which may be empty.
     */
    val detailSlug: String get() = slug ?: actualId
}
