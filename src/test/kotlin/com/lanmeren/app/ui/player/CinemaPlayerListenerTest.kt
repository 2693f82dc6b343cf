package com.lanmeren.app.ui.player

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The player's adaptive quality list, built from the renditions of a stream that has one source. */
@RunWith(RobolectricTestRunner::class)
class CinemaPlayerListenerTest {

    private fun videoTracks(vararg heights: Int): Tracks {
        val formats = heights.map { Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setHeight(it).build() }
        val group = TrackGroup(*formats.toTypedArray())
        return Tracks(listOf(Tracks.Group(group, true, IntArray(heights.size) { C.FORMAT_HANDLED }, BooleanArray(heights.size))))
    }

    @Test
    fun oneSourceListsItsRenditionHeightsHighestFirstAndSeveralSourcesListNone() {
        val player = ExoPlayer.Builder(ApplicationProvider.getApplicationContext()).build()
        val candidates = mutableStateOf(listOf("1080p" to "a.m3u8"))
        val adaptive = mutableStateOf<List<Pair<String, Int>>>(emptyList())
        val listener = CinemaPlayerListener(
            mutableStateOf(false), player, false, false, mutableStateOf(false), mutableLongStateOf(0), mutableLongStateOf(0),
            mutableStateOf(false), mutableStateOf(false), mutableStateOf(emptyList()), candidates, adaptive, mutableStateOf(false),
            mutableIntStateOf(0), DefaultHttpDataSource.Factory(), mutableStateOf(null), mutableStateOf("")
        )

        // A rendition without a known height is left out, and a repeated height is listed once.
        listener.onTracksChanged(videoTracks(360, 720, 0, 720))
        assertEquals(listOf("Auto" to 0, "720p" to 720, "360p" to 360), adaptive.value)

        // With more than one source the picker lists the sources, so the renditions aren't listed.
        adaptive.value = emptyList()
        candidates.value = candidates.value + ("720p" to "b.mp4")
        listener.onTracksChanged(videoTracks(360, 720))
        assertEquals(emptyList<Pair<String, Int>>(), adaptive.value)
        player.release()
    }
}
