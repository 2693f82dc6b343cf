/*
 * Breaks ties in an earlier ordering by putting MP4 sources first.
 */
package com.lanmeren.app.ui.player

import com.lanmeren.app.data.model.StreamSource

internal class ThenByMp4Descending<T : StreamSource>(
    val previous: Comparator<StreamSource>,
) : Comparator<T> {
    override fun compare(
        first: T,
        second: T,
    ): Int {
        val res = previous.compare(first, second)
        // The format is checked only when the earlier comparator finds the two sources equal.
        if (res != 0) return res
        
        val secondMp4 = second.format.equals("MP4", ignoreCase = true)
        val firstMp4 = first.format.equals("MP4", ignoreCase = true)
        
        // Booleans order false before true. With first MP4 and second not, this gives
        // compareValues(false, true), which is negative, so the MP4 source comes first.
        return compareValues(secondMp4, firstMp4)
    }
}
