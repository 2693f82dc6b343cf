/*
 * Wraps a comparator and falls back to format only when it reports a tie.
 */
package com.lanmeren.app.ui.components

import com.lanmeren.app.data.model.StreamSource
import java.util.Comparator

// On equal order from the base comparator, MP4 sources come first.
class Mp4FirstOnTie(
    val primary: Comparator<StreamSource>
) : Comparator<StreamSource> {

    override fun compare(a: StreamSource, b: StreamSource): Int {
        val compare = primary.compare(a, b)
        return if (compare == 0) {
            // false sorts before true, so the swapped arguments put MP4 first; the match ignores
            // case, and two MP4 or two non-MP4 sources return 0.
            compareValues(b.format.equals("MP4", true), a.format.equals("MP4", true))
        } else {
            compare
        }
    }
}
