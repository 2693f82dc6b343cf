/*
 * Wraps a comparator and falls back to format only when it reports a tie.
 */
package com.lanmeren.app.ui.components

import com.lanmeren.app.data.model.StreamSource
import java.util.Comparator

// On equal order from the base comparator, MP4 sources come first.
class DownloadOptionsBottomSheetThenByDescending(
    val thisThenByDescending: Comparator<StreamSource>
) : Comparator<StreamSource> {

    override fun compare(obj: StreamSource, obj2: StreamSource): Int {
        val compare = thisThenByDescending.compare(obj, obj2)
        return if (compare == 0) {
            // false sorts before true, so the swapped arguments put MP4 first; the match ignores
            // case, and two MP4 or two non-MP4 sources return 0.
            compareValues(obj2.format.equals("MP4", true), obj.format.equals("MP4", true))
        } else {
            compare
        }
    }
}
