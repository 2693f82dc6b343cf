/*
 * Sorts six sources with Mp4FirstOnTie wrapped around HighestResolutionFirst and checks the order
 * of their URLs.
 */
package com.lanmeren.app.ui.components

import com.lanmeren.app.data.model.StreamSource
import org.junit.Assert.assertEquals
import org.junit.Test

/** The download sheet's order of qualities: highest resolution first, MP4 first on a tie. */
class DownloadQualityOrderTest {

    @Test
    fun highestResolutionFirstAndMp4FirstOnATie() {
        val sources = listOf(
            StreamSource(url = "a", resolution = "720p", format = "HLS"),
            StreamSource(url = "b", resolution = "Auto", format = "MP4"),
            StreamSource(url = "c", resolution = "1080p", format = "HLS"),
            StreamSource(url = "d", resolution = "4K", format = "MP4"),
            StreamSource(url = "e", resolution = "1080p", format = "mp4"),
            StreamSource(url = "f", resolution = "480p", format = "MP4"),
        )
        // Traced: d (4K) leads. The two 1080p sources tie, and e's lowercase "mp4" still comes
        // before c's HLS. Then come a (720p) and f (480p), and b's "Auto" is last, after every
        // numbered resolution.
        val sorted = sources.sortedWith(Mp4FirstOnTie(HighestResolutionFirst()))
        assertEquals(listOf("d", "e", "c", "a", "f", "b"), sorted.map { it.url })
    }
}
