/*
 * A title's language editions, which the player offers as dubbed editions and the download sheet as
 * audio editions: the releases that search finds under the same name once the bracketed tags are
 * dropped, such as "Panchayat" and "Panchayat (Hindi)".
 */
package com.lanmeren.app.data.repository

import com.lanmeren.app.data.model.MovieItem

private val LANGUAGE_TAG = Regex("""[(\[]([^)\]]+)[)\]]""")
private val BRACKETED_TAGS = Regex("""\s*[(\[][^)\]]*[)\]]""")

/** The language tag of a release title, e.g. "Hindi" in "Panchayat (Hindi)"; null without a tag. */
internal fun languageTagOf(title: String): String? =
    LANGUAGE_TAG.find(title)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }

/** The editions of [title] that search finds, the title itself among them, each once. */
internal suspend fun MovieRepository.findEditions(title: String): List<MovieItem> {
    fun baseName(name: String) = name.replace(BRACKETED_TAGS, "").trim()
    val base = baseName(title)
    if (base.isBlank()) return emptyList()
    return searchResult(base, false).getOrNull().orEmpty()
        .filter { it.actualId.isNotBlank() && baseName(it.displayTitle).equals(base, ignoreCase = true) }
        .distinctBy { it.actualId }
}
