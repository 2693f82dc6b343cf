/*
 * Describes a title's details as read by Gson, which accepts snake_case keys with camelCase
 * alternates for some fields, and adds display values that fall back through several fields.
 */
package com.lanmeren.app.data.model

import com.google.gson.annotations.SerializedName

data class DetailResponse(
  @SerializedName("id") val id: String? = null,
  @SerializedName(value = "subject_id", alternate = ["subjectId"]) val subjectId: String? = null,
  @SerializedName("title") val title: String? = null,
  @SerializedName("name") val name: String? = null,
  @SerializedName("description") val description: String? = null,
  @SerializedName("intro") val intro: String? = null,
  @SerializedName("cover_url") val coverUrl: String? = null,
  @SerializedName("poster_url") val posterUrl: String? = null,
  @SerializedName(value = "rating", alternate = ["imdbRatingValue"]) val rating: Any? = null,
  @SerializedName(value = "release_date", alternate = ["releaseDate"]) val releaseDate: String? = null,
  @SerializedName("genres") val genres: List<String>? = null,
  @SerializedName("seasons") val seasons: List<SeasonInfo>? = null,
  @SerializedName("episodes") val episodes: List<EpisodeInfo>? = null,
  val genre: String? = null,
  val countryName: String? = null,
  val subjectType: Int = 1,
  val cover: ImageInfo? = null,
  val staffList: List<CastPerson>? = null,
  val cast: List<CastPerson> = emptyList()
) {
  val displayTitle get() = title ?: name ?: "Untitled"
  /**
   * A blank description falls through to intro, and a blank intro falls through to the fixed
   * placeholder.
   */
  val displayOverview get() = description?.takeIf { it.isNotBlank() } ?: intro?.takeIf { it.isNotBlank() } ?: "No synopsis available."
  /**
   * Tries the nested cover image URL first, then the flat cover and poster URLs, and yields an
   * empty string when all are null.
   */
  val displayCover get() = cover?.url ?: coverUrl ?: posterUrl ?: ""
  /**
   * Type 7 is one of the two types for which toDetail keeps seasons.
   */
  val isShortTv get() = subjectType == 7
}
