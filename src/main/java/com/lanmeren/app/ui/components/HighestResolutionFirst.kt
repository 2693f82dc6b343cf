/*
 * Sorts StreamSource values by extractRes, largest first.
 */
package com.lanmeren.app.ui.components

import com.lanmeren.app.data.model.StreamSource
import com.lanmeren.app.ui.player.extractRes
import java.util.Comparator

// Orders sources by resolution, highest first.
class HighestResolutionFirst : Comparator<StreamSource> {
    override fun compare(a: StreamSource, b: StreamSource): Int {
        // The arguments are swapped to reverse the order, so when a has the larger extractRes
        // the result is negative and a sorts first.
        return compareValues(extractRes(b), extractRes(a))
    }
}
