/*
 * Converts one upstream list item into a MovieItem, whether its fields sit inside a nested subject
 * or at the top level, with nested values usually taking precedence. Gson fills the wrapper from
 * JSON, and toMovieItem is its only conversion path. Items matched by isFakeVaanItem get fixed
 * values in place of upstream ones.
 */
package com.lanmeren.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Some upstream endpoints return an item WRAPPED around a `subject` object:
 *
 *   { "subject": { "subjectId":..., "title":..., "cover":{...}, ... } }
 *
 * This wrapper normalizes both shapes into (subject ?: top-level) so cards
 * always get real poster/title fields.
 */
data class UpstreamSubjectWrapper(
    @SerializedName("subject") val subject: UpstreamSubject? = null,
    @SerializedName("image") val image: UpstreamImage? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("detailPath") val detailPath: String? = null,
    @SerializedName("subjectId") val subjectId: String? = null,
    @SerializedName("cover") val cover: UpstreamImage? = null
) {
    fun toMovieItem(): MovieItem? {
        // Nested fields win, so a subject name "X" with a top-level title "Y" yields "X", and
        // empty string is the last resort.
        val itemTitle = subject?.title ?: subject?.name ?: title ?: name ?: ""
        val itemDetailPath = subject?.detailPath ?: detailPath ?: ""
        // When no subjectId exists at either level, the detail path serves as the id, so the id is
        // blank only when itemDetailPath is blank too.
        val itemSubjectId = subject?.subjectId ?: subjectId ?: itemDetailPath
        // Unlike the other fields, the top-level image wins over the subject cover.
        val url = image?.url ?: subject?.cover?.url ?: cover?.url ?: ""

        // Items with only an id or image are dropped, while a title without a path is kept with an
        // empty detailPath.
        if (itemTitle.isBlank() && itemDetailPath.isBlank()) return null

        // Items matched by isFakeVaanItem get a fixed set of details instead of the upstream ones.
        val isFake = isFakeVaanItem(itemSubjectId, itemDetailPath, itemTitle)
        
        // releaseDate keeps only its first four characters. For matched items, a fixed image is
        // used only when the upstream url is blank, and the subject's rating takes precedence over
        // the fixed default.
        return MovieItem(
            id = if (isFake) REAL_VAAN_ID else itemSubjectId,
            subjectId = if (isFake) REAL_VAAN_ID else itemSubjectId,
            title = if (isFake) REAL_VAAN_TITLE else itemTitle,
            name = if (isFake) REAL_VAAN_TITLE else itemTitle,
            posterUrl = if (isFake) (if (url.isBlank()) REAL_VAAN_POSTER else url) else url,
            cover = if (isFake) (if (url.isBlank()) REAL_VAAN_POSTER else url) else url,
            coverUrl = if (isFake) (if (url.isBlank()) REAL_VAAN_POSTER else url) else url,
            slug = if (isFake) REAL_VAAN_SLUG else itemDetailPath,
            rating = if (isFake) (subject?.imdbRatingValue ?: "7.8") else subject?.imdbRatingValue,
            genre = if (isFake) "Action / Fantasy / Hindi" else subject?.genre,
            releaseDate = if (isFake) "2026" else subject?.releaseDate?.take(4),
            description = if (isFake) REAL_VAAN_DESC else subject?.description,
            badge = if (isFake) "Hindi" else subject?.corner,
            subjectType = if (isFake) 0 else subject?.subjectType
        )
    }
}
