/*
 * Sorts stream sources so the highest resolution comes first.
 */
package com.lanmeren.app.ui.player

import com.lanmeren.app.data.model.StreamSource

/**
 * Extracts a resolution height from the source's resolution label.
 */
internal fun extractRes(source: StreamSource): Int {
    val res = source.resolution?.toString().orEmpty()
    
    // Known resolution labels
    when {
        // The checks run in order, so a label like "720x480" yields 720, because 720 is tested
        // before 480.
        res.contains("2160") || res.contains("4K") || res.contains("4k") -> return 2160
        res.contains("1080") -> return 1080
        res.contains("720") -> return 720
        res.contains("480") -> return 480
        res.contains("360") -> return 360
        res.contains("240") -> return 240
    }
    
    // Otherwise take the first number in the label
    val digits = Regex("\\d+").find(res)?.value?.toIntOrNull()
    if (digits != null) return digits
    
    // A label with no digits, including an empty one, yields 0 and so sorts after every other
    // source.
    return 0
}

/**
 * Orders sources by resolution, highest first.
 */
internal class ResolutionDescending<T : StreamSource> : Comparator<T> {
    override fun compare(
        first: T,
        second: T,
    ): Int {
        val secondRes = extractRes(second)
        val firstRes = extractRes(first)
        
        // The arguments are swapped to give descending order. For example, with first 720 and
        // second 1080, the result is positive, so first goes after second.
        return compareValues(secondRes, firstRes)
    }
}
