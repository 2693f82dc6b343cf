/*
 * Runs MovieRepository's network calls against the local test server, blocking on each suspend
 * call with runBlocking. The trending, directory, detail, stream and search calls each return a
 * Result. Tests check both the mapped content and which server paths were hit, through
 * server.requested. The server is shared by the class: down simulates an outage, failNext fails a
 * single request, and down is reset after each test.
 */
package com.lanmeren.app.data.repository

import com.lanmeren.app.data.model.DetailData
import com.lanmeren.app.data.model.DetailResource
import com.lanmeren.app.data.model.DetailResponse
import com.lanmeren.app.data.model.SeasonInfo
import com.lanmeren.app.testing.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StandInServer

/** The catalogue, detail, stream and search jobs as the screens call MovieRepository, on the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class MovieRepositoryTest {

    companion object {
        lateinit var server: StandInServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StandIn.start()
        }
    }

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh repository, while the
     * server's state is shared.
     */
    private val repository = MovieRepository()

    @After
    fun serverBackUp() {
        server.down = false
    }

    @Test
    fun trendingMergesHomeAndTab2PinsShortDramasSecondPagesBySixAndServesTheCacheWhenDown() = runBlocking {
        // With six sections per page, page 1 is full and reports more, and page 2 holds the rest
        // and reports none.
        val page1 = repository.getTrendingResult(forceRefresh = false, page = 1, pageSize = 6).getOrThrow()
        assertEquals(6, page1.sections.size)
        // The short-drama section is pinned at index 1, right after the first section.
        assertTrue(page1.sections[1].title.contains("Short"))
        assertEquals(true, page1.hasMore)
        assertTrue(page1.banners.isNotEmpty())
        val page2 = repository.getTrendingResult(forceRefresh = false, page = 2, pageSize = 6).getOrThrow()
        assertEquals(false, page2.hasMore)
        val titles = (page1.sections + page2.sections).map { it.title }
        // Titles are unique across both pages when compared case-insensitively, so merging the
        // home and tab 2 feeds repeats no section.
        assertEquals(titles.size, titles.map { it.lowercase() }.toSet().size)
        assertTrue(server.requested("/wefeed-h5api-bff/home"))
        assertTrue(server.requested("/wefeed-h5api-bff/tab-operating?tabId=2"))

        server.down = true
        // With the server down, a forced refresh of page 1 returns a result equal to the first
        // one, while page 2 comes back as a failure.
        assertEquals(page1, repository.getTrendingResult(forceRefresh = true, page = 1, pageSize = 6).getOrThrow())
        assertTrue(repository.getTrendingResult(forceRefresh = true, page = 2, pageSize = 6).isFailure)
    }

    @Test
    fun directoriesComeFromTheirTabsAndCuratedSearches() = runBlocking {
        val movies = repository.loadMoviesDirectory(forceRefresh = false, page = 1, pageSize = 6).getOrThrow()
        assertTrue(movies.sections.isNotEmpty())
        // A loaded directory is also kept in cachedMoviesDirectory.
        assertEquals(movies, repository.cachedMoviesDirectory)

        val series = repository.loadSeriesDirectory(forceRefresh = false, page = 1, pageSize = 6).getOrThrow()
        assertTrue(series.sections.flatMap { it.items }.any { it.displayTitle == "Panchayat (Hindi)" })

        val anime = repository.loadAnimeDirectory(forceRefresh = false, page = 1, pageSize = 6).getOrThrow()
        // The anime directory opens with a curated section, whose title and first item come from
        // the server's data, and it reports more pages.
        assertEquals("Top Hindi Dubbed Anime Hits", anime.sections.first().title)
        assertEquals("Demon Slayer: Kimetsu no Yaiba (Hindi)", anime.sections.first().items.first().displayTitle)
        assertEquals(true, anime.hasMore)

        val marvel = repository.loadMarvelDirectory(forceRefresh = false, page = 1, pageSize = 6).getOrThrow()
        assertEquals("Avengers: Earth's Mightiest Heroes", marvel.sections.first().title)

        val shortTv = repository.loadShortTvDirectory(forceRefresh = false, page = 1).getOrThrow()
        assertTrue(shortTv.sections.any { it.title.contains("Korean") })
        // Every item in the short TV directory is flagged isShortTv.
        assertTrue(shortTv.sections.flatMap { it.items }.all { it.isShortTv })
        assertTrue(shortTv.sections.flatMap { it.items }.any { it.displayTitle == "Chai Wali CEO (Hindi)" })
    }

    @Test
    fun detailOfAMovieAndOfASeries() = runBlocking {
        val movie = repository.loadDetail("dilli-nights-hindi-Qx7bT2", "2736510094821637401", false).getOrThrow()
        assertEquals("Dilli Nights (Hindi)", movie.displayTitle)
        // A movie has null or empty seasons; the series below lists seasons 1 and 2, with three
        // episodes in the first.
        assertTrue(movie.seasons.isNullOrEmpty())
        assertTrue(movie.cast.isNotEmpty())

        val series = repository.loadDetail("panchayat-hindi-Pc9yT1", "3390218475610293847", false).getOrThrow()
        assertEquals(listOf(1, 2), series.seasons!!.map { it.se })
        assertEquals(3, series.seasons!![0].episodes.size)
        // loadDetail keeps its result, which getCachedDetail reads back by id and slug.
        assertEquals(series, repository.getCachedDetail("3390218475610293847", "panchayat-hindi-Pc9yT1"))

        // A season that lists no episodes gets them numbered up to its maxEp.
        val numbered = DetailData(DetailResponse(subjectType = 2), resource = DetailResource(listOf(SeasonInfo(se = 1, maxEp = 3)))).toDetail()
        assertEquals(listOf("Episode 1", "Episode 2", "Episode 3"), numbered.seasons!!.single().episodes.map { it.displayTitle })
    }

    @Test
    fun streamOfAnEpisodeComesFromThePlayRequest() = runBlocking {
        val stream = repository.getStream("3390218475610293847", "panchayat-hindi-Pc9yT1", 2, 3).getOrThrow()
        assertTrue(stream.hasResource)
        assertTrue(stream.sources.isNotEmpty())
        // Each playUrl sits under /media/<subjectId>/<season>/<episode>/, so season 2 episode 3
        // reaches the play request unchanged.
        assertTrue(stream.sources.all { it.playUrl.startsWith(server.baseUrl + "/media/3390218475610293847/2/3/") })
        assertTrue(server.requested("/wefeed-h5api-bff/subject/play?subjectId=3390218475610293847&se=2&ep=3"))
    }

    @Test
    fun aFailedPlayRequestLooksThePlayerDomainUpAgain() = runBlocking {
        // Only the next play request fails; the repository then requests the player domain and
        // still returns sources for the episode asked for.
        server.failNext("/wefeed-h5api-bff/subject/play")
        val stream = repository.getStream("8102935746618203947", "stranger-things-St2rT6", 1, 2).getOrThrow()
        assertTrue(server.requested("/wefeed-h5api-bff/media-player/get-domain"))
        assertTrue(stream.sources.all { it.url.contains("/media/8102935746618203947/1/2/") })
        assertTrue(stream.sources.isNotEmpty())
    }

    @Test
    fun aMovieAskedAtOneOneIsFoundAtZeroZero() = runBlocking {
        // A movie asked for at season 1 episode 1 is requested at se=0 and ep=0 on the play
        // endpoint.
        val stream = repository.getStream("1648302957716403324", "silent-harbor-Hd8sN1", 1, 1).getOrThrow()
        assertTrue(stream.sources.isNotEmpty())
        assertTrue(server.requested("/wefeed-h5api-bff/subject/play?subjectId=1648302957716403324&se=0&ep=0"))
    }

    @Test
    fun anEmptyPlayFallsBackToTheAppApi() = runBlocking {
        // For this subject the play request gives no sources, so the repository asks
        // /api/v1/stream instead.
        val stream = repository.getStream("5092817463301928473", "monsoon-letters-hindi-Pw2kZ5", 0, 0).getOrThrow()
        assertTrue(stream.sources.isNotEmpty())
        assertTrue(server.requested("/api/v1/stream?subject_id=5092817463301928473"))
    }

    @Test
    fun aFakeVvaanRequestRetriedAfterAFailurePlaysTheRealTitle() = runBlocking {
        server.failNext("/wefeed-h5api-bff/subject/play")
        // This getStream overload takes the season and episode first, then the id and slug.
        val stream = repository.getStream(0, 0, "5156232201805233360", "the-vvaan-hindi-full-movie-Wq1xF0").getOrThrow()
        assertTrue(stream.sources.isNotEmpty())
        // After the failed play request, the fake id is replaced, and every source comes from the
        // real title's media path.
        assertTrue(stream.sources.all { it.url.contains("/media/5457555768578931920/") })
    }

    @Test
    fun searchMatchesTheKeywordDropsAdultTitlesAndPutsHindiFirst() = runBlocking {
        val results = repository.searchResult("demon slayer", forceRefresh = false).getOrThrow()
        // Only the two matching titles come back, with the Hindi one first.
        assertEquals(
            listOf("Demon Slayer: Kimetsu no Yaiba (Hindi)", "Demon Slayer: Infinity Castle"),
            results.map { it.displayTitle }
        )
        // This keyword gives a successful empty list rather than a failure.
        assertTrue(repository.searchResult("Midnight Canvas", forceRefresh = false).getOrThrow().isEmpty())
        val vaan = repository.searchResult("vaan", forceRefresh = false).getOrThrow()
        // For vaan, the real title leads the results and the fake id is not among them.
        assertEquals(MovieRepository.REAL_VAAN_ID, vaan.first().actualId)
        assertFalse(vaan.any { it.actualId == "5156232201805233360" })
    }
}
