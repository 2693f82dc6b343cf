/*
 * Renders the sound boost item of a settings list: a header line and four equal-width boost
 * buttons. The selected level lives in a MutableIntState owned by the caller, so this class only
 * reads and writes it. Tapping a button first stores the percent in that state and then passes it
 * to AudioBoostHelper.setBoostLevel. Because the composable reads intValue, Compose recomposes it
 * on each change, which moves the highlight to the chosen button.
 */
package com.lanmeren.app.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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

import com.lanmeren.app.ui.theme.LanmerenBorder
import com.lanmeren.app.ui.theme.LanmerenCard
import com.lanmeren.app.ui.theme.LanmerenTextSecondary
import com.lanmeren.app.util.AudioBoostHelper

/**
 * Sound boost item of the cinema player's settings list: a header and a row of
 * boost level buttons. All state is passed in explicitly.
 */
internal class AudioBoostItemContent(
    private val audioBoostPercent: MutableIntState,
    private val audioBoostHelper: AudioBoostHelper
) {
    /**
     * The operator form lets callers invoke an instance like a composable function. Reading
     * intValue here subscribes this item to changes in the boost state.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The header switches to the highlight colour only when the boost is above 100. For
        // example, 130 highlights it and 100 does not.
        Text(
            text = "SOUND BOOST (VOLUME AMPLIFIER)",
            style = MaterialTheme.typography.labelSmall.copy(
                color = if (audioBoostPercent.intValue > 100) Color(0xFFFFD700) else LanmerenTextSecondary,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp
            ),
            modifier = Modifier.padding(top = 4.dp, bottom = 4.dp)
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each pair is a percent and its label. Selection is matched by exact equality, so a
            // stored value such as 150 leaves no button selected.
            listOf(
                100 to "100% Normal",
                130 to "+30%",
                160 to "+60%",
                200 to "200% MAX"
            ).forEach { (pct, label) ->
                val isSelected = audioBoostPercent.intValue == pct
                // The click lambda is kept across recompositions and is rebuilt only when pct or
                // the helper instance changes.
                val onSelect = remember(pct, audioBoostHelper) {
                    {
                        // The state is written before the helper call, so the highlight follows
                        // the tap.
                        audioBoostPercent.intValue = pct
                        audioBoostHelper.setBoostLevel(pct)
                    }
                }
                // weight(1f) gives each of the four buttons a quarter of the row. Clipping before
                // background and clickable rounds both the fill and the touch ripple.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            if (isSelected) Color(0xFFFFD700).copy(alpha = 0.22f)
                            else LanmerenCard
                        )
                        .border(1.dp,
                            if (isSelected) Color(0xFFFFD700) else LanmerenBorder,
                            RoundedCornerShape(10.dp))
                        .clickable { onSelect() }
                        .padding(vertical = 10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The labels are kept to a single line at 11sp so they fit the narrow
                    // quarter-width cells.
                    Text(label,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelMedium.copy(
                            color      = if (isSelected) Color(0xFFFFD700) else Color.White,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                            fontSize   = 11.sp
                        )
                    )
                }
            }
        }
        // Adds a gap between this item and the next list entry.
        Spacer(modifier = Modifier.height(6.dp))
    }
}
