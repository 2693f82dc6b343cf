/*
 * Checks MovieRepository's content rules directly, with no server. isAdultContent matches keywords
 * in the title, slug, genre and summary, and filterSafeCatalog applies it to both the sections and
 * the banners. isFakeVaan flags entries by id or by slug pattern. The toMovieItem mappers rewrite
 * such entries to the real title's id, slug and poster, and otherwise copy and tidy the upstream
 * subject's fields.
 */
package com.lanmeren.app.data.repository

import com.lanmeren.app.data.model.CatalogResponse
import com.lanmeren.app.data.model.CatalogSection
import com.lanmeren.app.data.model.MovieItem
import com.lanmeren.app.data.model.UpstreamImage
import com.lanmeren.app.data.model.UpstreamSubject
import com.lanmeren.app.data.model.UpstreamSubjectWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The adult-content filter and the fake-Vvaan rules that every catalogue, search and stream passes through. */
class ContentRulesTest {

    @Test
    fun adultFilterHitsTitlesSlugsGenresAndKeywordsAndLetsOthersThrough() {
        assertTrue(MovieRepository.isAdultContent(MovieItem(title = "Savita Returns")))
        // The title here is harmless, so the match has to come from the slug.
        assertTrue(MovieRepository.isAdultContent(MovieItem(title = "Night Shift", slug = "ullu-night-shift")))
        // Genre matching depends on exact formatting: "Hot,Romance" is caught, while "Hot,
        // Romance" below passes.
        assertTrue(MovieRepository.isAdultContent(MovieItem(title = "Late", genre = "Hot,Romance")))
        // A keyword in the summary alone is enough to flag the item.
        assertTrue(MovieRepository.isAdultContent(MovieItem(title = "Garden", summary = "An uncensored cut")))
        assertFalse(MovieRepository.isAdultContent(MovieItem(title = "Late", genre = "Hot, Romance")))
        assertFalse(MovieRepository.isAdultContent(MovieItem(title = "Panchayat", genre = "Comedy,Drama")))

        val safe = MovieItem(subjectId = "1", title = "Paper Moons")
        val catalog = CatalogResponse(
            sections = listOf(
                CatalogSection(id = "a", title = "Erotic Nights", items = listOf(safe)),
                CatalogSection(id = "b", title = "Mixed", items = listOf(safe, MovieItem(subjectId = "2", title = "Velamma"))),
                CatalogSection(id = "c", title = "Only adult", items = listOf(MovieItem(subjectId = "3", title = "Kirtu")))
            ),
            banners = listOf(safe, MovieItem(subjectId = "4", title = "Bhabhi"))
        )
        val filtered = MovieRepository.filterSafeCatalog(catalog)
        // Section a is dropped for its adult title, and section c once its only item is removed.
        // Section b keeps only the safe item, and the banners are filtered the same way.
        assertEquals(listOf("Mixed"), filtered.sections.map { it.title })
        assertEquals(listOf(safe), filtered.sections.single().items)
        assertEquals(listOf(safe), filtered.banners)
    }

    @Test
    fun fakeVvaanEntriesAreReplacedByTheRealTitleAndOthersAreCopied() {
        assertTrue(MovieRepository.isFakeVaan("5156232201805233360", null))
        // The slug is matched after its surrounding spaces are trimmed, and both the vvaan and
        // vaan spellings are caught.
        assertTrue(MovieRepository.isFakeVaan(null, " the-vvaan-force-of-the-forrest-hindi-cam "))
        assertTrue(MovieRepository.isFakeVaan(null, "my-vaan-full_movie-x"))
        // The real title's own id and slug are not flagged, so the real entry is never redirected
        // to itself.
        assertFalse(MovieRepository.isFakeVaan(MovieRepository.REAL_VAAN_ID, MovieRepository.REAL_VAAN_SLUG))

        // A fake entry takes its id, slug and poster from the REAL_VAAN constants but keeps the
        // rating from the upstream subject.
        val fake = UpstreamSubject(subjectId = "4813212061729714704", title = "Vvaan", imdbRatingValue = "5.0").toMovieItem()
        assertEquals(MovieRepository.REAL_VAAN_ID, fake.actualId)
        assertEquals(MovieRepository.REAL_VAAN_SLUG, fake.detailSlug)
        assertEquals(MovieRepository.REAL_VAAN_POSTER, fake.displayPoster)
        assertEquals("5.0", fake.displayRating)
        // A wrapper with no id is still recognised as fake from its title alone, so the mapping
        // redirects it as well.
        val byTitle = UpstreamSubjectWrapper(title = "Vvaan Hindi Full Movie HD", detailPath = "x-1").toMovieItem()!!
        assertEquals(MovieRepository.REAL_VAAN_ID, byTitle.actualId)

        val real = UpstreamSubject(
            subjectId = "42", title = " Paper Moons ", detailPath = "paper-moons-Vb5tC9", corner = "HD",
            releaseDate = "2023-04-01", imdbRatingValue = "7.1", cover = UpstreamImage(url = "http://127.0.0.1/p.png"), subjectType = 1
        ).toMovieItem()
        // A real entry is copied: the title is trimmed, corner becomes the badge, the release date
        // is cut to its year, and the cover URL becomes the poster.
        assertEquals("Paper Moons", real.displayTitle)
        assertEquals("paper-moons-Vb5tC9", real.detailSlug)
        assertEquals("HD", real.badge)
        assertEquals("2023", real.releaseDate)
        assertEquals("http://127.0.0.1/p.png", real.displayPoster)

        val nested = UpstreamSubjectWrapper(subject = UpstreamSubject(subjectId = "7", title = "Inner", detailPath = "inner-1"), title = "Outer")
        // A nested subject takes precedence over the wrapper's own fields, and a wrapper holding
        // only an id maps to null.
        assertEquals("Inner", nested.toMovieItem()!!.displayTitle)
        assertNull(UpstreamSubjectWrapper(subjectId = "9").toMovieItem())
    }
}
