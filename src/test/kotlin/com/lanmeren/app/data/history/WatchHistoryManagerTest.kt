/*
 * Exercises WatchHistoryManager on the application context. saveProgress keys each entry by
 * subject, season and episode, so saving the same episode again updates it instead of adding a new
 * one. getProgress, remove and clearAll act on those keys. Each entry also derives a progress
 * ratio, a season and episode subtitle, and a remaining-time label.
 */
package com.lanmeren.app.data.history

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the history tab rests on: progress saved per episode, removed one by one, cleared. */
@RunWith(RobolectricTestRunner::class)
class WatchHistoryManagerTest {

    private val manager = WatchHistoryManager(ApplicationProvider.getApplicationContext())

    @Test
    fun progressIsKeptPerEpisodeAndRemovedOrClearedAsAsked() {
        manager.saveProgress("s1", "series", "Series", "", 1, 1, 2_500, 600_000)
        // A position of 2.5 seconds into a 10-minute episode is too little to keep, so nothing is
        // stored for it.
        assertNull(manager.getProgress("s1", 1, 1))
        manager.saveProgress("s1", "series", "Series", "", 1, 1, 60_000, 600_000)
        manager.saveProgress("s1", "series", "Series", "", 1, 2, 30_000, 600_000)
        manager.saveProgress("s1", "series", "Series", "", 1, 1, 150_000, 600_000)
        manager.saveProgress("m1", "movie", "Movie", "", 0, 0, 5_430_000, 10_860_000)

        // Three entries, not five: the first call stored nothing, and the repeat of S1 E1 replaced
        // its earlier position.
        assertEquals(3, manager.getAllHistory().size)
        val first = manager.getProgress("s1", 1, 1)!!
        // 150,000 of 600,000 ms gives 0.25; the remaining 450,000 ms is 7.5 minutes, shown as 7m.
        // For the movie, 5,430,000 ms left is 90.5 minutes, shown as 1h 30m.
        assertEquals(0.25f, first.progressRatio)
        assertEquals("S1 • E1", first.subtitle)
        assertEquals("7m left", first.formattedRemainingTime)
        assertEquals("1h 30m left", manager.getProgress("m1", 0, 0)!!.formattedRemainingTime)

        manager.remove("s1", 1, 1)
        // Removing S1 E1 leaves only episode 2 of that subject.
        assertEquals(listOf(2), manager.getAllHistory().filter { it.subjectId == "s1" }.map { it.episode })
        manager.clearAll()
        assertTrue(manager.getAllHistory().isEmpty())
    }
}
