/*
 * Sorts StreamSource values by extractRes, largest first.
 */
package com.lanmeren.app.ui.components

import com.lanmeren.app.data.model.StreamSource
import com.lanmeren.app.ui.player.extractRes
import java.util.Comparator

// Orders sources by resolution, highest first.
class DownloadOptionsBottomSheetCompareByDescending : Comparator<StreamSource> {
    override fun compare(obj: StreamSource, obj2: StreamSource): Int {
        // The arguments are swapped to reverse the order, so when obj has the larger extractRes
        // the result is negative and obj sorts first.
        return compareValues(extractRes(obj2), extractRes(obj))
    }
}
