/*
 * Gson model of one search-result subject that toMovieItem turns into the app's MovieItem. It
 * first normalises the title, id, detail path and cover URL. If isFakeVaanItem matches those
 * values, it returns a fixed, hard-coded item. Otherwise it copies the fields across with light
 * cleanup.
 */
package com.lanmeren.app.data.model

import com.google.gson.annotations.SerializedName

data class UpstreamSubject(
    @SerializedName("subjectId") val subjectId: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("releaseDate") val releaseDate: String? = null,
    @SerializedName("appointmentDate") val appointmentDate: String? = null,
    @SerializedName("genre") val genre: String? = null,
    @SerializedName("cover") val cover: UpstreamImage? = null,
    @SerializedName("corner") val corner: String? = null,
    @SerializedName("imdbRatingValue") val imdbRatingValue: String? = null,
    @SerializedName("hasResource") val hasResource: Boolean? = null,
    @SerializedName("detailPath") val detailPath: String? = null,
    @SerializedName("subjectType") val subjectType: Int? = null
) {
    /**
     * Maps this subject to a MovieItem, returning either the fixed substitute or a field-by-field
     * copy.
     */
    fun toMovieItem(): MovieItem {
        // Title wins over name, and "Untitled" is used only when both are null; a blank title is
        // kept and trims to an empty string.
        val cleanTitle = (title ?: name ?: "Untitled").trim()
        val entitySubjectId = subjectId.orEmpty()
        // A null detailPath falls back to subjectId, so subjectId "42" gives "42". These
        // empty-string defaults only feed the match check.
        val entityDetailPath = detailPath ?: subjectId.orEmpty()
        val imageUrl = cover?.url.orEmpty()

        // Matching entries are replaced by a fixed, fully described item.
        if (isFakeVaanItem(entitySubjectId, entityDetailPath, cleanTitle)) {
            // A blank cover URL is replaced by the fixed image link, so the substitute always has
            // artwork.
            val fallbackUrl = imageUrl.ifBlank { REAL_VAAN_POSTER }
            return MovieItem(
                id = REAL_VAAN_ID,
                subjectId = REAL_VAAN_ID,
                title = REAL_VAAN_TITLE,
                name = REAL_VAAN_TITLE,
                coverUrl = fallbackUrl,
                posterUrl = fallbackUrl,
                cover = fallbackUrl,
                slug = REAL_VAAN_SLUG,
                rating = imdbRatingValue ?: "7.8",
                genre = "Action / Fantasy / Hindi",
                releaseDate = "2026",
                description = REAL_VAAN_DESC,
                badge = "Hindi",
                subjectType = 0
            )
        }

        // The plain copy keeps id, subjectId and detailPath nullable and cuts releaseDate to its
        // first four characters.
        return MovieItem(
            id = subjectId,
            subjectId = subjectId,
            title = cleanTitle,
            name = cleanTitle,
            coverUrl = imageUrl,
            posterUrl = imageUrl,
            cover = imageUrl,
            slug = detailPath ?: subjectId,
            rating = imdbRatingValue,
            genre = genre,
            releaseDate = releaseDate?.take(4),
            description = description,
            badge = corner,
            subjectType = subjectType
        )
    }
}
