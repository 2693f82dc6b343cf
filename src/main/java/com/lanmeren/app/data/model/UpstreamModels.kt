/*
 * Holds private id and slug sets and a predicate that marks a catalogue entry as a fake Vvaan
 * item. The predicate checks the id first, then the slug, then words in the title, and one match
 * is enough.
 */
package com.lanmeren.app.data.model

internal const val REAL_VAAN_ID      = "5457555768578931920"
internal const val REAL_VAAN_SLUG    = "the-vvaan-force-of-the-forrest-cam-82dHRN7F9v6"
internal const val REAL_VAAN_TITLE   = "The Vvaan: Force of the Forrest [Hindi][CAM]"
internal const val REAL_VAAN_DESC    =
    "An unexpected solar eclipse transforms a routine mining survey into a survival nightmare when an engineer awakens a divine goddess, forcing him to confront powers beyond logic as he becomes the unlikely saviour protecting his people from annihilation."
internal const val REAL_VAAN_POSTER  = "https://image.tmdb.org/t/p/w780/k2PzL3C8G30n4mJmD9qfQz7j8aR.jpg"

/** Known fake Vvaan ids. */
private val FAKE_VAAN_IDS = setOf(
    "5156232201805233360",
    "4813212061729714704"
)
/**
 * Slugs must match an entry exactly, case included, once surrounding whitespace is trimmed.
 */
private val FAKE_VAAN_SLUGS = setOf(
    "the-vvaan-force-of-the-forrest-hindi-cam-full-movie-QCgZVq5BT86",
    "the-vvaan-force-of-the-forrest-hindi-cam"
)

/**
 * Returns true when the given movie identifiers correspond to one of the
 * fake “... Hindi - CAM” Vvaan entries.
 */
internal fun isFakeVaanItem(id: String?, slug: String?, title: String?): Boolean {
    // Null inputs become empty strings, so a missing id or slug never matches either set.
    val normId   = (id ?: "").trim()
    val normSlug = (slug ?: "").trim()
    // The title is lowercased but not trimmed, so the substring tests ignore case only.
    val normTitle = (title ?: "").lowercase()
    // For example, the title "Vvaan Hindi Full Movie" lowercases to text that contains both "vaan"
    // and "full movie", so it returns true even with a null id and slug.
    return when {
        // Ids match only after surrounding whitespace is removed.
        normId in FAKE_VAAN_IDS       -> true
        // A slug check is reached only when the id did not match.
        normSlug in FAKE_VAAN_SLUGS   -> true
        // Also match by title
        "vaan" in normTitle && "full movie" in normTitle -> true
        else -> false
    }
}
