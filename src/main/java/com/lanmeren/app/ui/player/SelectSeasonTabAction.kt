/*
 * Click callback that makes one season the selected tab.
 */
package com.lanmeren.app.ui.player

import androidx.compose.runtime.MutableIntState
import com.lanmeren.app.data.model.SeasonInfo

internal class SelectSeasonTabAction(
    private val sInfo: SeasonInfo,
    private val selectedSeasonTab: MutableIntState
) : Function0<Unit> {
    override fun invoke() {
        // Stores the season's se value, not its list position.
        selectedSeasonTab.intValue = sInfo.se
    }
}
