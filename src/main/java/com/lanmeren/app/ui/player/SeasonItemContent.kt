/*
 * Renders one chip per season in a lazy list and highlights the chip whose se matches the shared
 * tab state. Each item looks up its season by index and compares it with selectedSeasonTab.
 * Clicking a chip runs a SelectSeasonTabAction, which writes that season's se back into the state.
 * That write recomposes every chip that read the state, so the highlight moves to the tapped
 * season.
 */
package com.lanmeren.app.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmeren.app.data.model.SeasonInfo
import com.lanmeren.app.ui.theme.LanmerenRedBright
import com.lanmeren.app.ui.theme.LanmerenTextSecondary

/**
 * The click action is remembered per season, so the same callback object is reused across
 * recompositions and rebuilt only when the item at this index changes.
 */
internal fun seasonItemContent(
    items: List<SeasonInfo>,
    selectedSeasonTab: MutableIntState
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val sInfo = items[index]
    val isSelected = selectedSeasonTab.intValue == sInfo.se
    val onSelect = remember(sInfo) { SelectSeasonTabAction(sInfo, selectedSeasonTab) }
    val modifier = Modifier
        .clip(RoundedCornerShape(10.dp))
        .background(if (isSelected) LanmerenRedBright else Color(0xFF1B202D))
        .border(
            width = 0.75.dp,
            color = if (isSelected) LanmerenRedBright else Color(0x33FFFFFF),
            shape = RoundedCornerShape(10.dp)
        )
        .clickable(onClick = onSelect)
        .padding(horizontal = 14.dp, vertical = 6.dp)

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // The label shows the season number. Selected chips use bold white text, and the others
        // use medium-weight secondary-coloured text, both at 12 sp.
        Text(
            text = "Season ${sInfo.se}",
            style = MaterialTheme.typography.labelSmall.copy(
                color = if (isSelected) Color.White else LanmerenTextSecondary,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                fontSize = 12.sp
            )
        )
    }
}
