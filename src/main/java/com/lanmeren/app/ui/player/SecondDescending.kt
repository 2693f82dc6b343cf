/*
 * Orders pairs by their Int second value, largest first.
 */
package com.lanmeren.app.ui.player

internal class SecondDescending<T> : Comparator<Pair<T, Int>> {
    override fun compare(
        a: Pair<T, Int>,
        b: Pair<T, Int>,
    ): Int {
        return b.second.compareTo(a.second)
    }
}
